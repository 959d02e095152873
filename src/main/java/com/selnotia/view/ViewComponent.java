package com.selnotia.view;

import com.selnotia.AbstractSwingView;
import com.selnotia.peer.ViewHandle;
import com.selnotia.sheet.DrawingContainer;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The Swing component of a view. Painting and input go to its peer, the view host (viewContext),
 * which paints the attached sheet view (drawing) and passes the input to the cell editor.
 */
public class ViewComponent extends JComponent implements ViewHandle {
    protected transient AbstractSwingView viewContext;
    protected transient DrawingContainer drawing;
    private transient int updateLevel;

    public ViewComponent(AbstractSwingView peer) {
        setPeer(peer);
        setFocusable(true);
    }

    public AbstractSwingView getViewContext() {
        return viewContext;
    }

    /** Makes peer the host of this component; the host paints on it and gets its input. */
    public void setPeer(AbstractSwingView peer) {
        if (viewContext != null && viewContext != peer)
            viewContext.setContainer(null);
        viewContext = peer;
        peer.setContainer(this);
    }

    /**
     * Starts a batch of changes: the view is held locked until the matching endUpdate, and
     * repainted once at its end.
     */
    public void beginUpdate() {
        viewContext.lock();
        updateLevel++;
    }

    public void endUpdate() {
        if (updateLevel > 0 && --updateLevel == 0)
            viewContext.scheduleRepaint();
        viewContext.unlock();
    }

    /** Releases the host; the component is not shown again. */
    public void destroy() {
        viewContext.release();
    }

    /** Called by the host when the component is taken out of its parent view. */
    public void onRemoved() {
        viewContext.release();
    }

    /**
     * Places the view; x and y are the origin, and the rubbing offsets and the view size tell how
     * far the contents are scrolled within it.
     */
    public void setViewBounds(int x, int y, int width, int height, int xRubbing, int yRubbing, int viewWidth, int viewHeight) {
        setBounds(x - xRubbing, y - yRubbing, Math.max(width, viewWidth), Math.max(height, viewHeight));
    }

    protected void paintComponent(Graphics g) {
        viewContext.paintComponent(g);
    }

    protected void paintChildren(Graphics g) {
        super.paintChildren(g);
        viewContext.paintForeground(g);
    }
}
