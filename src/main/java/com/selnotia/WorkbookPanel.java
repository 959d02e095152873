/*
 * Hosts an AbstractSwingView in a Swing panel, keeping the view in m_hView. attach sets this panel
 * as the view's container and registers it with the view. Painting runs on the event thread under
 * the AWT tree lock, with the view locked around background, children and foreground drawing. The
 * panel tracks focus in its own flag and hands layout updates and tool tips to the view. After
 * dispose the view is released and m_hView is null; lockView, unlockView and
 * getToolTipText(MouseEvent) dereference m_hView directly, so they need an attached view.
 */
package com.selnotia;

import com.selnotia.draw.Area;
import com.selnotia.print.PrintContext;
import com.selnotia.print.PrintHost;
import com.selnotia.view.HostedWidget;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * <code>WorkbookPanel</code> is a Swing panel that hosts a sheet view and
 * passes painting, tool tips and focus state to it.
 */
public class WorkbookPanel extends JPanel implements HostedWidget {
    
    /**
     * Constructs a WorkbookPanel.
     */
    public WorkbookPanel(AbstractSwingView modelHost) {
        // The protected no-argument constructor skips this step, so a subclass must call init
        // itself.
        init(modelHost);
    }

    /**
     * Constructs a WorkbookPanel class. This constructor receives no parameters.
     */
	protected WorkbookPanel() {
        //prepare for derivation
    }
    
    /** Initialize control. */
    protected void init(AbstractSwingView modelHost) {
        attach(modelHost);
        ToolTipManager manager = ToolTipManager.sharedInstance();
        // Registering makes Swing ask this panel for tool tip text; dispose unregisters it again.
        manager.registerComponent(this);
        
        // Default size of 288 by 216 pixels until a layout gives other bounds.
        setPreferredSize(new Dimension(288, 216));
    }
    
    //--------------- view locking/unlocking
    
    /** Returns zero insets. */
    public Insets getInsets() {
        return NO_INSETS;
    }
    
    /**
     * Locks and unlocks the view around painting.
     */
    public void lockView() {
        m_hView.lock();
    }
    public void unlockView() {
        m_hView.unlock();
    }
    
    
    public void refreshView() {
        // let the view refresh itself
        if (m_hView != null) {
            m_hView.refresh();
        }
    }
    
    public boolean isBusy() {
        // A panel without a view reports that it is not busy.
        return (m_hView == null) ? false : m_hView.isBusy();
    }
    
    public void doLayout() {
        // The view updates its layout before Swing lays out the child components.
        if (m_hView != null) {
            m_hView.updateLayout();
        }
        super.doLayout();
    }
    
    //--------------- internal interface
    
    public PrintHost getHost() {
        return m_hView;
    }
    
    public void setArea(Area surface) {
        Rectangle rect = getBounds();
        surface.setBounds(rect.x, rect.y, rect.width, rect.height);
    }
    
    protected transient AbstractSwingView m_hView;
    protected transient PrintContext m_dg;

    /** Releases the view; the panel shows nothing afterwards. */
    public void dispose() {
        ToolTipManager.sharedInstance().unregisterComponent(this);
        if (m_hView != null)
            m_hView.release();
        m_hView = null;
        m_dg = null;
    }
    
    public boolean isFocused() {
        return m_bFocused;
    }
    
    public void paint(Graphics g) {
        // Calls off the event thread only schedule a repaint, so the view is drawn only on the
        // event thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            repaint();
        } else {
            synchronized (getTreeLock()) {
                // A busy view is skipped entirely; once locked, it is always unlocked again, even
                // when it is not ready.
                if (m_hView != null && !isBusy()) {
                    lockView();
                    if (m_hView.isReady()) {
                        validate();
                        // Order matters: view background first, then child components, then the
                        // view's foreground on top of them.
                        m_hView.paintComponent(g);
                        super.paintChildren(g);
                        m_hView.paintForeground(g);
                    }
                    unlockView();
                }
            }
        }
    }
    
    public void repaint(long tm, int x, int y, int width, int height) {
        // Repaint requests are dropped while there is no view or the view is not ready.
        if (m_hView==null) return;
        
        if (m_hView.isReady()) {
            super.repaint(tm, x, y, width, height);
        }
    }
    
    /** Change bounds; only the first four values are used. */
    public void setExtendedBounds(int x, int y, int width, int height, int padLeft, int padTop, int padRight, int padBottom) {
        setBounds(x, y, width, height);
    }
    
    public String getToolTipText() {
        return (m_hView != null) ? m_hView.getToolTipText() : null;
    }
    
    public String getToolTipText(MouseEvent event) {
        return m_hView.getHoverText(event);
    }
    
    public void update(Graphics g) {
        // update goes straight to paint, so every repaint follows the same locked path.
        paint(g);
    }
    
    protected void processEvent(AWTEvent event) {
        // The focus flag is set before the superclass dispatches the event, so listeners already
        // see the new state.
        switch (event.getID()) {
            case FocusEvent.FOCUS_GAINED:
                m_bFocused = true;
                break;
                
            case FocusEvent.FOCUS_LOST:
                m_bFocused = false;
                break;
        }
        
        super.processEvent(event);
    }
    
    public boolean isManagingFocus() {
        return true;
    }
    
    protected void attach(AbstractSwingView modelHost) {
        // With a null layout, child components keep the absolute bounds they are given.
        setLayout(null);
        m_hView = modelHost;
        modelHost.setContainer(this);
        modelHost.register(this);
    }
    
    private transient boolean m_bFocused;
    
    // static members
    private static Insets NO_INSETS = new Insets(0, 0, 0, 0);
}
