/*
 * Bridges a sheet view to a Swing container: AWT mouse, key, focus and component events arrive
 * through the on* methods, dispatchInput turns them into container coordinates and modifier state,
 * and the inherited handler and view receive them. The input, focus and paint paths first call
 * acquire, which locks the current sheet, applies a pending size change and learns whether
 * painting is possible, and they free that lock in a finally block. Repaints are coalesced:
 * scheduleRepaint sets a pending flag and queues run on the event dispatch thread, while
 * scheduleRedraw posts a RepaintTask to the sheet's task queue. Colors come from a palette
 * mirrored into an index cache and from a keyed ARGB cache. The standard colors are chosen once,
 * in the static initializer, from platform properties.
 */
package com.selnotia;

import com.selnotia.shape.CachedItem;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ViewHost;
import com.selnotia.view.ComponentBase;
import com.selnotia.h.Environment;
import com.selnotia.view.InputState;
import com.selnotia.output.PrintRequest;
import com.selnotia.output.PrintResult;
import com.selnotia.view.Model;
import com.selnotia.view.Peer;
import com.selnotia.view.TextControl;
import com.selnotia.view.RangeModel;
import com.selnotia.view.ViewWrapper;
import com.selnotia.print.PageLayout;
import com.selnotia.print.PageSetup;
import com.selnotia.print.PrintEngine;
import com.selnotia.print.PrintHost;
import com.selnotia.graphics.Bounds;
import com.selnotia.graphics.Canvas;
import com.selnotia.j.ColorChange;
import com.selnotia.j.CursorResult;
import com.selnotia.j.Layout;
import com.selnotia.graphics.Palette;
import com.selnotia.j.PainterFactory;
import com.selnotia.graphics.Session;
import com.selnotia.j.ViewListener;
import com.selnotia.m.TextInput;
import com.selnotia.view.ViewComponent;
import com.selnotia.core.Cache;
import com.selnotia.core.CursorRequest;
import com.selnotia.core.Registry;
import com.selnotia.core.Sheet2;
import com.selnotia.core.TaskQueue;
import com.selnotia.picture.ColorUtil;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.chart.BorderPainter;
import com.selnotia.ui.ViewHandler;
import com.selnotia.decode.DecodeOptions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.im.InputContext;
import java.awt.print.PrinterJob;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Implements Runnable so that scheduleRepaint can pass the host itself to
 * SwingUtilities.invokeLater; run is that repaint step.
 */
public abstract class AbstractSwingView
        extends ComponentBase
        implements ViewHost, ViewListener, PrintHost, Runnable {
    /**
     * Set by the static initializer when the fixed color set is chosen; updateFocusState ORs it
     * in, so while it is true focusActive stays true.
     */
    public static boolean useStandardColors;
    /**
     * Standard colors
     *
     */
    public static Color colorBackground;
    public static Color colorForeground;
    public static Color colorSelection;
    public static Color colorSelectionText;
    public static Color colorFace;
    public static Color colorFaceText;
    public static Color colorField;
    public static Color colorFieldText;
    public static Color colorHighlight;
    public static Color colorLightHighlight;
    public static Color colorShadow;
    public static Color colorDarkShadow;
    public static Color colorBorder;
    public static Color colorActiveCaption;
    /**
     * Computed once from colorBackground; when true, updatePalette blends slot 80 from the
     * selection colors and also seeds slots 77, 81 and 82.
     */
    public static boolean lightBackground;
    /** The color charts take for a system color other than the window colors. */
    public static final Color CHART_COLOR = new Color(0x4F81BD);

    /**
     * One graphics helper for the whole class, taken in the static initializer; every host borrows
     * and returns paint contexts through it.
     */
    private static GraphicsHelper renderer;

    /**
     * Deferred step that scheduleRedraw posts to the sheet's task queue; it only turns a redraw
     * request into a scheduleRepaint, and it does so while holding the sheet lock.
     */
    class RepaintTask implements Runnable {
        /**
         * Guarded by the task's own monitor; it is true from the post in scheduleRedraw until run
         * starts, so repeated redraw requests in between queue the task only once.
         */
        transient boolean pending;

        public void run() {
            Sheet2 sheet2;
            // Retries until the sheet it locked is still the attached one, since the view may
            // switch sheets between getSheet and lock. Clearing pending first lets a redraw
            // requested during this run queue the task again.
            for (;;) {
                synchronized (this) {
                    pending = false;
                }
                sheet2 = getSheet();
                // No sheet is attached, so there is nothing to repaint and no lock is held.
                if (sheet2 == null)
                    return;
                sheet2.lock();
                if (sheet2 == getSheet())
                    break;
                sheet2.unlock();
            }
            scheduleRepaint();
            sheet2.unlock();
        }
    }

    /**
     * One registry shared by all hosts; getContext hands it out as the environment.
     */
    public static Registry sharedRegistry = new Registry();

    /**
     * The Swing container the view paints into and takes events from; setContainer sets it and
     * moves the event registration along with it.
     */
    private transient Container container;

    /**
     * Modifier keys and button state
     *
     */
    private transient boolean altPressed, shiftPressed, ctrlPressed, metaPressed;

    /**
     * 0 when no button is down, and 1, 2 or 3 for the first, second or third button, as
     * dispatchInput derives it from the event modifiers.
     */
    private transient int buttonState;
    /**
     * Set when a popup trigger arrives while a button is held; cleared at the start of each
     * dispatchInput.
     */
    private transient boolean popupPending;

    /**
     * Whether the container itself or a registered child holds focus; updateFocusState combines
     * them into focusActive.
     */
    private transient boolean containerFocused;
    private transient boolean focusedChild;
    private transient boolean focusActive;

    /**
     * Mouse state
     *
     */
    private transient boolean pressReady = true;
    /**
     * Position of the last mouse event in container coordinates, after dispatchInput adds up the
     * offsets of the source's parents.
     */
    private transient int mouseX, mouseY;
    /**
     * Point of the last press that was not a repeat; isClick measures distance from it.
     */
    private transient int pressX, pressY;
    /**
     * Volatile because the poller posted on a press reads it on the sheet's task queue thread
     * while the event dispatch thread writes it.
     */
    private transient volatile boolean mouseDown;

    /**
     * Last *processed* event
     *
     */
    private transient InputEvent lastEvent;
    /**
     * The view component under the last dispatched event, found by walking up from the event
     * source.
     */
    private transient ViewComponent lastComponent;
    /**
     * Event time of the last press that was not a repeat; isClick compares it with the system
     * clock.
     */
    private transient long pressTime;
    /**
     * Time of the last press or auto-repeat in milliseconds. Zero means no repeat timing is
     * running, and dispatchSelection only advances it when it is nonzero.
     */
    private transient long lastEventTime;
    private transient boolean ready = false;
    /**
     * Cursor slot shown now and the slot forced by a request; -1 means none, so updateCursor falls
     * back to the handler's cursor type.
     */
    private transient short currentCursorIndex = -1, requestedCursorIndex = -1;

    /**
     * Cache of colors by palette index
     *
     */
    private transient Color[] colorCache;

    /**
     * Current palette
     *
     */
    private transient Palette palette;

    /**
     * Created by the first scheduleRedraw and reused afterwards, so that its pending flag
     * coalesces redraw requests.
     */
    private transient RepaintTask deferredTask;

    /**
     * Forwards the focus and input events of registered components to this host; the container and
     * the attached children are registered through attachComponent.
     */
    private transient EventForwarder focusManager;

    /**
     * Turns true in acquire the first time canPaint holds, and nothing here sets it back. Until
     * then, scheduleRepaint only records the request.
     */
    private transient boolean canRepaint;
    /**
     * True from scheduleRepaint until run finishes; while it is true, further scheduleRepaint
     * calls add nothing.
     */
    private transient boolean repaintPending;

    /**
     * The repaint manager of the current container, refreshed by setContainer and used by
     * paintDirty.
     */
    private transient RepaintManager repaintManager;

    /**
     * Registers this host as the focus forwarder's handler and as the instance that getInstance
     * returns.
     */
    public AbstractSwingView() {
        focusManager = new EventForwarder();
        focusManager.setHandler(this);
        instance = this;
    }

    private static AbstractSwingView instance;

    /** The view host made last. */
    public static AbstractSwingView getInstance() {
        return instance;
    }

    /** True when a user can answer a dialog: there is a screen and the view is on it. */
    public boolean isInteractive() {
        return !GraphicsEnvironment.isHeadless() && container != null && container.isShowing();
    }

    private transient boolean dialogShowing;

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public void setDialogShowing(boolean showing) {
        dialogShowing = showing;
    }

    /**
     * Depth of nested modal dialogs; only the 0 to 1 and 1 to 0 steps change the container's
     * enabled state.
     */
    private transient int modalLevel;

    /** The view takes no input while a modal dialog of it is shown. */
    public void beginModal() {
        // Example: after two beginModal calls and one endModal the container stays disabled; the
        // second endModal enables it.
        if (modalLevel++ == 0 && container != null)
            container.setEnabled(false);
    }

    public void endModal() {
        // Calls beyond the matching count are ignored, so the level never goes below zero.
        if (modalLevel > 0 && --modalLevel == 0 && container != null)
            container.setEnabled(true);
    }

    private transient int printSelection;

    /** The sheet selection index that printing keeps while its dialog is shown. */
    public Selection getSelection() {
        // Each wrapper returned here reads and writes the one printSelection field, so separate
        // wrappers share the same index.
        return new Selection() {
            public int getIndex() {
                return printSelection;
            }

            public void setIndex(int index) {
                printSelection = index;
            }
        };
    }

    public PrintEngine createPrinter(PageLayout owner) {
        return createPrinter(owner, null);
    }

    public PrintEngine createPrinter(PageLayout owner, PrinterJob job) {
        // Both overloads build a SheetPrinter over this host and its container; a null job is
        // passed on as it is.
        return new SheetPrinter(this, container, owner, getCacheOwner(), job);
    }

    private transient PageLayout pageLayout;
    private transient PageSetup pageSetup;

    /** Shows the pages of layout, set up by setup (a print preview). */
    public void attach(PageLayout layout, PageSetup setup) {
        // The preview pages take effect at the next redraw, which scheduleRedraw queues.
        pageLayout = layout;
        pageSetup = setup;
        scheduleRedraw();
    }

    /** True when the sheet is held by another thread, so painting must wait. */
    public boolean isBusy() {
        // Having no sheet, or holding its lock on this thread, never counts as busy.
        Sheet2 sheet2 = getSheet();
        if (sheet2 == null || sheet2.isCurrentThread())
            return false;
        // Probes with tryLock and unlocks at once, so the check leaves the lock as it found it.
        if (sheet2.tryLock()) {
            sheet2.unlock();
            return false;
        }
        return true;
    }

    /** True once a sheet view is attached and the host is not released. */
    public boolean isReady() {
        return !disposed && getSheet() != null;
    }

    public void refresh() {
        if (view != null)
            view.refresh();
    }

    /** Lays the view out again at the size of its container. */
    public void updateLayout() {
        scheduleRedraw();
    }

    /**
     * A range model is shown as a scroll bar in the container; the peer takes it out again. Other
     * models have no widget here.
     */
    public Peer createPeer(Model model) {
        // Only range models get a widget, and only once a container is set.
        if (!(model instanceof RangeModel) || container == null)
            return null;
        final RangeModel range = (RangeModel) model;
        // The bar starts from the model's value, extent, minimum and maximum as they are read
        // here.
        final JScrollBar bar = new JScrollBar(JScrollBar.HORIZONTAL, range.getValue(), range.getExtent(),
                range.getMinimum(), range.getMaximum());
        container.add(bar);
        return new Peer() {
            public void dispose() {
                // Bounds are read before removal so the repaint covers the area the bar leaves.
                Rectangle rc = bar.getBounds();
                container.remove(bar);
                container.repaint(rc.x, rc.y, rc.width, rc.height);
            }
        };
    }

    public boolean isComposing() {
        if (container == null)
            return false;
        // Input contexts that reject the query throw UnsupportedOperationException, which counts
        // as not composing.
        InputContext ic = container.getInputContext();
        try {
            return ic != null && ic.isCompositionEnabled();
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }

    public void addFocusable(TextControl control) {
        if (control instanceof Component)
            attachComponent((Component) control);
    }

    public void removeFocusable(TextControl control) {
        if (control instanceof Component)
            unregister((Component) control);
    }

    /** Without a screen to ask on, the text is kept as it is. */
    public String promptText(String title, String text, int rows, int columns, int selStart, int selEnd) {
        if (GraphicsEnvironment.isHeadless())
            return text;
        JTextArea area = new JTextArea(text, rows, columns);
        // A selection is applied only for a nonnegative start and an end not before it, and the
        // end is clamped to the text length; for example 2..50 on a 10 character text selects
        // 2..10.
        if (selStart >= 0 && selEnd >= selStart)
            area.select(selStart, Math.min(selEnd, text == null ? 0 : text.length()));
        // More than one row puts the area in a scroll pane. OK returns the edited text; cancel or
        // closing the dialog returns null.
        int answer = JOptionPane.showConfirmDialog(container, rows > 1 ? new JScrollPane(area) : area, title,
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return answer == JOptionPane.OK_OPTION ? area.getText() : null;
    }

    /** A widget laid itself out again: the view is repainted to show it. */
    public void applyLayout(LayoutUtil layout) {
        scheduleRepaint();
    }

    @Override
    public void attachAt(Object comp, boolean paint, int pos) {
        Component cp;

        // comp is either an AWT component or a view wrapper whose controller is another host; in
        // the second case that host's container is the one added.
        if (comp instanceof Component)
            cp = (Component)comp;
        else {
            Object controller = ((ViewWrapper)comp).getController();
            cp = ((AbstractSwingView)controller).container;
        }
        addChildAt(cp, paint, pos);
    }

    @Override
    public void attach(Object comp) {
        if (comp instanceof Component)
            attachComponent((Component)comp);
    }

    public void attachComponent(Component comp) {
        // Registering routes the component's events to this host through the focus forwarder.
        focusManager.register(comp);
    }

    public void onAdjustmentValueChanged(AdjustmentEvent event) {
    }

    @Override
    public void syncState() {
        try {
            // Marks a child as focused only while the sheet lock is held; any exception is
            // swallowed, and the finally block unlocks in every case.
            if (acquire()) {
                focusedChild = true;
                updateFocusState();
            }
        } catch (Exception ex) {
            return;
        } finally {
            unlock();
        }
    }

    @Override
    public PrintResult getPrintResult(PrintRequest request) {
        return null;
    }

    @Override
    public PrintResult print(PrintRequest request, PrinterJob job) {
        // Printing goes through the shared renderer with this host's container and cache owner.
        return renderer.createPrintTask(request, container, this, getCacheOwner(), job);
    }

    private transient Cache brushCache;

    private transient Cache sceneCache;

    @Override
    public Layout createDelegate() {
        return new ViewHandler(this);
    }

    @Override
    public PainterFactory createPainter() {
        return new BorderPainter();
    }

    @Override
    public void release() {
        // The sheet's task queue is stopped before the host, its palette link and its caches are
        // torn down.
        Sheet2 sheet2 = getSheet();
        if (sheet2 != null) {
            TaskQueue taskQueue = sheet2.getQueue();
            if (taskQueue != null)
                taskQueue.stop();
        }
        super.release();
        // Detaching from the palette ends invalidateColors callbacks. The index cache is dropped
        // with it, so the next updatePalette rebuilds and reseeds it.
        if (palette != null) {
            palette.removeListener(this);
            palette = null;
            colorCache = null;
        }
        // The renderer is static, so this clears the pool that all hosts share.
        renderer.clearPool();
        if (sceneCache != null)
            sceneCache.clear();
        if (brushCache != null)
            brushCache.clear();
        dispatcher.dispose();
        adapter.dispose();
    }

    /**
     * Marks the size as stale so the next acquire rereads the container bounds, then posts the
     * deferred task to the sheet's queue; without a sheet or a queue only the size flag is set.
     */
    public void scheduleRedraw() {
        sizeChanged = true;
        if (deferredTask == null)
            deferredTask = new RepaintTask();
        Sheet2 sheet2 = getSheet();
        if (sheet2 != null) {
            TaskQueue taskQueue = sheet2.getQueue();
            if (taskQueue != null) {
                boolean toQueue = false;
                // pending is tested and set under the task's monitor, so of several concurrent
                // callers only one posts; the post itself happens outside the monitor.
                synchronized (deferredTask) {
                    if (!deferredTask.pending) {
                        deferredTask.pending = true;
                        toQueue = true;
                    }
                }
                if (toQueue)
                    taskQueue.post(deferredTask);
            }
        }
    }

    public void onFocusGained(final FocusEvent event) {
        // Takes the AWT tree lock and then the sheet lock, the same order that paintComponent and
        // run use.
        synchronized (container.getTreeLock()) {
            try {
                if (acquire()) {
                    final Component src = event.getComponent();
                    // Focus on the container clears the child flag; focus on any other registered
                    // component sets it.
                    if (src == container) {
                        containerFocused = true;
                        focusedChild = false;
                    } else
                        focusedChild = true;
                    updateFocusState();
                    // When the handler declines the focus event, the renderer configures the
                    // source again, first with false and then with true.
                    if (handler != null && !handler.onFocusGained(findComponent(src))) {
                        renderer.configure(src, false);
                        renderer.configure(src, true);
                    }
                }
            } finally {
                unlock();
            }
        }
    }

    public void onFocusLost(final FocusEvent event) {
        synchronized (container.getTreeLock()) {
        try {
            if (acquire()) {
                final Component src = event.getComponent();
                // Only the container losing focus clears containerFocused; focusedChild keeps its
                // value here.
                if (src == container)
                    containerFocused = false;
                updateFocusState();
                if (handler != null)
                    handler.focusLost(findComponent(src));
            }
        } finally {
            unlock();
        }
        }
    }

    public Color toColor(int color) {
        // Unpacks a packed ARGB int. Example: 0x80FF0000 gives alpha 0x80 and red 0xFF, with green
        // and blue 0.
        return colorOf(color >>> 24,
                color >>> 16 & 0xff,
                color >>> 8 & 0xff, color & 0xff);
    }

    public Color colorOf(int a, int r, int g, int b) {
        // The reusable key avoids an allocation per lookup. On a miss, a new ArgbColor is built,
        // the key is assigned to it and the new color is stored, so the shared key is never put
        // into the cache.
        colorKey.set(r, g, b, a);
        Cache cache = getBrushCache();
        ArgbColor color = (ArgbColor)cache.get(colorKey);
        if (color == null) {
            color = new ArgbColor(r, g, b, a);
            color.assign(colorKey);
            cache.put(color);
        }
        return color;
    }

    @Override
    public void fillBounds(Bounds result) {
        Rectangle rc = container.getBounds();
        result.set(rc.x, rc.y, rc.width, rc.height);
    }

    public Color paletteColor(int kind) {
        // Indexes outside the cache are read as packed values, with the RGB in the low 24 bits and
        // the alpha passed to colorOf in the top byte. A top byte of 1 with an RGB below the cache
        // length becomes 0: 0x01000005 gives alpha 0 with RGB 5 when 5 is below that length.
        // colorCache must already exist, so updatePalette has to have run.
        if (kind < 0 || kind >= colorCache.length) {
            int rgb = kind & 0xffffff;
            int transp = kind >>> 24;
            if (transp == 1 && rgb >= 0 && rgb < colorCache.length)
                --transp;
            return colorOf(transp,
                    Palette.red(rgb), Palette.green(rgb), Palette.blue(rgb));
        }
        // In range, the entry is built lazily from the palette using only its red, green and blue,
        // so these colors are always opaque.
        Color result = colorCache[kind];
        if (result == null) {
            int argb = palette.getColor(kind);
            result = colorCache[kind] = new Color(Palette.red(argb),
                    Palette.green(argb), Palette.blue(argb));
        }
        return result;
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean isDisplayable() {
        return container.isDisplayable();
    }

    @Override
    public Canvas getRenderContext() {
        // Wraps the container's own Graphics and passes true as the release flag, unlike
        // createRenderContext, which wraps a Graphics from the caller and passes false.
        return createContext(container, container.getGraphics(), this, true);
    }

    public Canvas createRenderContext(Graphics g) {
        return createContext(container, g, this, false);
    }

    public Canvas createContext(Container cp, Graphics graphics,
                                ComponentBase controller, boolean release) {
        return (Canvas) renderer.acquire(cp, graphics, controller, release, getCacheOwner());
    }

    public static GraphicsHelper getRenderer() {
        return renderer;
    }

    private transient int screenX, screenY;
    private transient Point screenOffset = null;
    /**
     * Both helpers are created for each host and disposed in release.
     */
    private transient InputDispatcher dispatcher = new InputDispatcher(this);

    private transient EventAdapter adapter = new EventAdapter(this);

    @Override
    public int getWidth() {
        return container.getWidth();
    }

    @Override
    public ViewComponent getLastComponent() {
        return lastComponent;
    }

    @Override
    public int getMouseX() {
        return mouseX;
    }

    @Override
    public int getMouseY() {
        return mouseY;
    }

    public Palette getPalette() {
        return getDocument().getPalette();
    }

    @Override
    public Dimension getPreferredSize() {
        return container.getPreferredSize();
    }

    /**
     * Returns the static lightBackground flag; updatePalette uses it to choose the selection
     * shades.
     */
    private boolean getDrawingBook() {
        return lightBackground;
    }

    public boolean dispatchInput(InputEvent event) {
        // The central path for mouse and key events. With the sheet locked, it records the
        // modifier keys, derives the button and pressed state, converts mouse coordinates into the
        // container, and then calls the handler for the event kind. While the handler runs it sees
        // the pressed state from before the event; the new state is set afterwards.
        popupPending = false;
        boolean result = false;
        try {
            if (acquire() && handler != null) {
                handler.setContext(null);
                altPressed = event.isAltDown();
                ctrlPressed = event.isControlDown();
                metaPressed = event.isMetaDown();
                shiftPressed = event.isShiftDown();

                // The pressed state before this event, which the handler sees during dispatch and
                // which decides whether a release ends a press.
                boolean saved = mouseDown;
                ViewComponent ctrl = findComponent((Component)event.getSource());
                lastComponent = ctrl;
                boolean isPressedRepeat = false;
                int buttonMask = event.getModifiers();
                boolean isMouse = event instanceof MouseEvent;
                int clickCount = 0;

                if (isMouse) {
                    // Precedence runs first, second, then third button, so with the first and
                    // third buttons held buttonState is 1.
                    if ((buttonMask & InputEvent.BUTTON1_MASK) == 0) {
                        if ((buttonMask & InputEvent.BUTTON2_MASK) == 0)
                            buttonState = (byte)((buttonMask & InputEvent.BUTTON3_MASK) == 0 ? 0 : 3);
                        else
                            buttonState = 2;
                    }
                    else
                        buttonState = 1;
                    // A press or drag while the button is already down counts as a repeat; run
                    // produces such repeats when it replays lastEvent. Other events with no button
                    // held end a stale pressed state.
                    switch (event.getID()) {
                        case MouseEvent.MOUSE_PRESSED:
                        case MouseEvent.MOUSE_DRAGGED:
                            if (mouseDown)
                                isPressedRepeat = true;
                            mouseDown = true;
                            break;

                        case MouseEvent.MOUSE_RELEASED:
                            mouseDown = false;
                            pressReady = true;
                            break;

                        case MouseEvent.MOUSE_ENTERED:
                        case MouseEvent.MOUSE_EXITED:
                            break;

                        default:
                            if (mouseDown && buttonState == 0)
                                mouseDown = false;
                            break;
                    }
                    final MouseEvent mouseEvent = (MouseEvent)event;
                    // While a button is held, the event is kept for replay; a popup trigger among
                    // those events marks a right click for isRightClick.
                    if (mouseDown) {
                        if (mouseEvent.isPopupTrigger())
                            popupPending = true;
                        lastEvent = mouseEvent; // replayed while the button stays down (run), a drag past the edge scrolling on
                    } else
                        lastEvent = null;
                    mouseX = mouseEvent.getX();
                    mouseY = mouseEvent.getY();
                    // Example: an event at (5, 5) in a child whose bounds start at (10, 20) in the
                    // container gives mouseX 15 and mouseY 25. A source that is not inside the
                    // container ends dispatch with false.
                    Component comp = (Component)event.getSource();
                    // convert to view coordinates
                    while (comp != container) {
                        if (comp == null) {
                            unlock();
                            return result;
                        }
                        Rectangle rect = comp.getBounds();
                        mouseX += rect.x;
                        mouseY += rect.y;
                        comp = comp.getParent();
                    }
                    // The screen offset is refreshed only while the container is showing;
                    // otherwise the last known offset is reused.
                    if (container.isShowing())
                        screenOffset = container.getLocationOnScreen();
                    screenX = mouseX + screenOffset.x;
                    screenY = mouseY + screenOffset.y;
                    clickCount = mouseEvent.getClickCount();
                } //done with mouse event
                // With no button down, the repeat timing is reset as well.
                if (!mouseDown)
                    resetMouse();
                setPressed(saved);
                updateCursor();
                switch (event.getID()) {
                    case MouseEvent.MOUSE_PRESSED:
                        if (isPressedRepeat)
                            break;
                        // A repeated press keeps the original press point and time, so isClick
                        // still measures from the real press.
                        pressTime = event.getWhen();
                        pressX = mouseX;
                        pressY = mouseY;
                        // A double click goes to the handler instead of a press and clears
                        // mouseDown, so no poller, auto-repeat or release handling follows it.
                        if (clickCount == 2 && getInputHandler().isDoubleClickEnabled()) {
                            if (getInputHandler().consumesDoubleClick())
                                result = handler.mouseDoubleClicked(ctrl, mouseX, mouseY);
                            else
                                handler.mouseDoubleClicked(ctrl, mouseX, mouseY);
                            mouseDown = false;
                        } else {
                            lastEventTime = System.currentTimeMillis();
                            // The consumes flags of the input state decide whether the handler's
                            // answer becomes the result or is ignored.
                            if (getInputHandler().consumesPress())
                                result = handler.mousePressed(ctrl, mouseX, mouseY);
                            else
                                handler.mousePressed(ctrl, mouseX, mouseY);
                            // Posts a poller to the sheet's task queue. Every 100 ms while the
                            // button stays down, it locks the sheet and schedules a repaint; each
                            // resulting run replays lastEvent, which keeps a drag scrolling when
                            // the mouse does not move. Any throwable ends the poller.
                            getSheet().getQueue().post(new Runnable() {
                                public void run() {
                                    try {
                                        while (mouseDown) {
                                            Thread.sleep(100);
                                            try {
                                                if (acquire())
                                                    scheduleRepaint();
                                            } finally {
                                                unlock();
                                            }
                                        }
                                    } catch (Throwable e) {}
                                }
                            });
                        }
                        break;

                    case MouseEvent.MOUSE_RELEASED:
                        // A release counts only if a press was recorded before this event; the
                        // document ends its tracking before the handler sees the release.
                        if (!saved)
                            break;
                        getDocument().endTracking();
                        if (getInputHandler().consumesRelease())
                            result = handler.mouseReleased(ctrl, mouseX, mouseY);
                        else
                            handler.mouseReleased(ctrl, mouseX, mouseY);
                        break;

                    case MouseEvent.MOUSE_MOVED:
                    case MouseEvent.MOUSE_DRAGGED:
                        // The non-short-circuit & always runs both the selection update and the
                        // handler, and the result is true only when both are.
                        result = dispatchSelection() & handler.mouseMoved(ctrl, mouseX, mouseY);
                        break;

                    case MouseEvent.MOUSE_ENTERED:
                        result = handler.mouseEntered(ctrl, mouseX, mouseY);
                        break;

                    case MouseEvent.MOUSE_EXITED:
                        result = handler.mouseExited(ctrl, mouseX, mouseY);
                        break;

                    case MouseEvent.MOUSE_WHEEL: // the rows scroll by the units the wheel turned (InputDispatcher hands it on)
                        if (getDocument() instanceof com.selnotia.sheet.DrawingContainer) {
                            com.selnotia.sheet.DrawingContainer doc = (com.selnotia.sheet.DrawingContainer) getDocument();
                            // Example: top row 10 and 3 units to scroll give top row 13; negative
                            // units move the top row up.
                            doc.setTopRow(doc.getTopRow() + ((java.awt.event.MouseWheelEvent) event).getUnitsToScroll());
                            result = true;
                        }
                        break;
                }
                // Once the handler has run, the handler's pressed state and the cursor follow the
                // new mouseDown.
                setPressed(mouseDown);
                updateCursor();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            unlock();
        }
        return result;
    }

    @Override
    public Environment getContext() {
        return sharedRegistry;
    }

    public String getHoverText(MouseEvent event) {
        // Dispatching first brings the mouse position and last component up to date for this
        // event; the tooltip text is then read under the lock.
        dispatchInput(event);
        try {
            if (!acquire())
                return null;
            return getToolTipText();
        } finally {
            unlock();
        }
    }

    public ViewComponent findComponent(Component comp) {
        // Walks up the parent chain until it reaches a ViewComponent, so the component must be one
        // or lie inside one.
        while (!(comp instanceof ViewComponent))
            comp = comp.getParent();
        return (ViewComponent)comp;
    }

    @Override
    public int getRevision() {
        return getSheet().getRevision();
    }

    // keys for associating map

    private transient ItemCache itemKey = new ItemCache();

    /**
     * Shared lookup key reused by colorOf; itemKey plays the same part for createRenderer.
     */
    private transient ArgbColor colorKey = new ArgbColor();

    /**
     * Both caches are created on first use over the current sheet and cleared in release.
     */
    private Cache getSceneCache() {
        if (sceneCache == null)
            sceneCache = new Cache(getSheet());
        return sceneCache;
    }

    private Cache getBrushCache() {
        if (brushCache == null)
            brushCache = new Cache(getSheet());
        return brushCache;
    }

    InputDispatcher getDispatcher() {
        return dispatcher;
    }

    EventAdapter getAdapter() {
        return adapter;
    }

    /**
     * Switches to the document's palette. Entries 8 to 63 of the index cache are dropped on every
     * switch. The other entries are seeded only when the cache is first built, which writes the
     * standard colors into the palette and caches the fixed AWT colors directly. The listener is
     * added last, so seeding triggers no invalidateColors.
     */
    public void updatePalette() {
        Palette palette = getPalette();
        // Getting the same palette again changes nothing.
        if (palette == this.palette)
            return;
        if (this.palette != null) {
            this.palette.removeListener(this);
            this.palette = null;
        }
        if (colorCache != null)
            for (int i = 8; i <= 63; ++i)
                colorCache[i] = null;
        if (palette == null)
            return;
        this.palette = palette;
        if (colorCache == null) {
            colorCache = new Color[Palette.getSize()];
            palette.setColor(1, toArgb(colorBackground));
            palette.setColor(0, toArgb(colorForeground));
            palette.setColor(2, toArgb(colorFace));
            palette.setColor(3, toArgb(colorFaceText));
            palette.setColor(67, toArgb(colorLightHighlight));
            colorCache[4] = Color.black;
            palette.setColor(4, toArgb(Color.black));
            colorCache[5] = Color.white;
            palette.setColor(5, toArgb(Color.white));
            colorCache[6] = Color.red;
            palette.setColor(6, toArgb(Color.red));
            colorCache[7] = Color.green;
            palette.setColor(7, toArgb(Color.green));
            colorCache[64] = Color.blue;
            palette.setColor(64, toArgb(Color.blue));
            colorCache[65] = Color.gray;
            palette.setColor(65, toArgb(Color.gray));
            colorCache[66] = Color.lightGray;
            palette.setColor(66, toArgb(Color.lightGray));
            colorCache[68] = Color.yellow;
            palette.setColor(68, toArgb(Color.yellow));
            colorCache[69] = Color.cyan;
            palette.setColor(69, toArgb(Color.cyan));
            colorCache[70] = Color.magenta;
            palette.setColor(70, toArgb(Color.magenta));
            palette.setColor(71, toArgb(colorDarkShadow));
            palette.setColor(72, toArgb(colorShadow));
            palette.setColor(73, toArgb(colorHighlight));
            palette.setColor(74, toArgb(colorSelection));
            palette.setColor(78, toArgb(colorSelectionText));
            // Slot 80 must be set before slots 76, 77, 81 and 82, which read it back through
            // paletteColor; that read also fills colorCache[80].
            palette.setColor(80, getDrawingBook() ? blendColors(colorSelection, colorSelectionText, 0.35f) : toArgb(colorSelection));
            palette.setColor(76, blendColors(paletteColor(80), colorBackground, 0.35f));
            palette.setColor(79, blendColors(colorFace, colorBackground, 0.15f));
            if (getDrawingBook()) {
                palette.setColor(77, blendColors(paletteColor(80), colorBackground, 0.35f));
                palette.setColor(81, blendColors(paletteColor(80), colorBackground, 0.2f));
                palette.setColor(82, blendColors(paletteColor(80), colorBackground, 0.65f));
            }
            palette.setColor(83, toArgb(colorBorder));
            palette.setColor(84, blendColors(colorActiveCaption, colorBackground, 0.15f));
            // Slot 85 reads slot 84 back, so 84 is set first.
            palette.setColor(85, blendColors(paletteColor(84), colorFace, 0.5f));
        }
        palette.addListener(this);
    }

    @Override
    public boolean isFocusActive() {
        return focusActive;
    }

    @Override
    public boolean isAltPressed() {
        return altPressed;
    }

    public boolean isFocusedChild() {
        return focusedChild;
    }

    @Override
    public boolean isCtrlPressed() {
        return ctrlPressed;
    }

    @Override
    public boolean isMetaPressed() {
        return metaPressed;
    }

    @Override
    public boolean isContainerFocused() {
        return containerFocused;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isClick() {
        // A click means the pointer is within 4 pixels of the press on both axes and less than 200
        // ms have passed since it. Example: a press at (100, 100) and the pointer at (103, 98)
        // after 150 ms give true; (106, 100) gives false.
        return Math.abs(mouseX - pressX) <= 4 &&
                Math.abs(mouseY - pressY) <= 4 &&
                System.currentTimeMillis() - pressTime < 200;
    }

    @Override
    public boolean isMouseDown() {
        return mouseDown;
    }

    @Override
    public boolean isRightClick() {
        // True for the third button, or for a popup trigger seen while a button was held.
        return popupPending || buttonState == 3;
    }

    @Override
    public boolean canDrag() {
        return false;
    }

    @Override
    public boolean isShiftPressed() {
        return shiftPressed;
    }

    @Override
    public boolean isShowing() {
        return container.isShowing();
    }

    @Override
    public int getHeight() {
        return container.getHeight();
    }

    /**
     * Keyboard events dispatching
     *
     */

    public void onKeyPressed(KeyEvent event) {
        // A consumed event, a missing handler or a failed lock ends the call at once. Otherwise
        // dispatchInput updates the modifier flags before the handler gets the key code, and a
        // true answer consumes the event.
        if (event.isConsumed() || handler == null || !acquire()) {
            unlock();
            return;
        }
        dispatchInput(event);
        if (handler.keyPressed(findComponent((Component)event.getSource()),
                event.getKeyCode()))
            event.consume();
        unlock();
    }

    public void onKeyReleased(KeyEvent event) {
        if (handler == null || !acquire()) {
            unlock();
            return;
        }
        dispatchInput(event);
        if (handler.keyReleased(findComponent((Component)event.getSource()),
                event.getKeyCode()))
            event.consume();
        unlock();
    }

    public void onKeyTyped(KeyEvent event) {
        // Follows the same path as the key press, but passes the key character instead of the key
        // code.
        if (handler == null || !acquire()) {
            unlock();
            return;
        }
        dispatchInput(event);
        if (handler.keyTyped(findComponent((Component)event.getSource()),
                event.getKeyChar()))
            event.consume();
        unlock();
    }

    public void invalidateColors(ColorChange evt) {
        if (colorCache == null)
            return;
        // Only entries 8 to 63 are cleared, the range that updatePalette resets, and the changed
        // range is clamped to it. Examples: 5..10 clears 8..10, 60..70 clears 60..63, and 70..80
        // or 2..5 clear nothing.
        int from = evt.getFirst();
        if (from < 8)
            from = 8;
        else
        if (from > 63)
            return;
        int to = evt.getLast();
        if (to < 8)
            return;
        if (to > 63)
            to = 63;
        for (int i = from; i <= to; ++i)
            colorCache[i] = null;
        // Repaints the whole container rather than a region.
        container.repaint();
    }

    public void onComponentShown(final ComponentEvent event) {
        view.onShown();
    }

    public void onComponentHidden(ComponentEvent event) {
        view.onHidden();
    }

    public void onComponentMoved(ComponentEvent event) {
        view.onMoved();
    }

    public void onComponentResized(ComponentEvent event) {
        view.onResized();
    }

    @Override
    public int handleCommand(String string, String string1, short param) {
        // Runs under the sheet lock taken here and freed before returning. The high byte of param
        // picks the kind: 0x100 gives 1, 0x200 gives 0, 0x300 gives 3 and 0x400 gives 2. Any other
        // high byte falls back to the low byte, where 1 gives kind 1 and anything else gives kind
        // 3. Examples: 0x0201 gives 0 and 0x0005 gives 3. The result is always 1.
        lock();
        isContainerFocused();
        getSheet().validate();
        isFocusedChild();
        int kind = -1;
        switch (param & 0xff00) {
            case 256:
                kind = 1;
                break;
            case 512:
                kind = 0;
                break;
            case 768:
                kind = 3;
                break;
            case 1024:
                kind = 2;
                break;
        }
        int buttons = (short)(param & 0xff);
        if (kind == -1)
            kind = buttons == 1 ? 1 : 3;
        syncState();
        beep2(string, string1, -1, (byte)kind);
        int result = 1;
        unlock();
        return result;
    }

    private int beep2(String message, String title, int warning, int buttons) {
        // Sounds the default toolkit beep and returns 0 whatever the arguments.
        Toolkit.getDefaultToolkit().beep();
        return 0;
    }

    public void onMousePressed(MouseEvent event) {
        dispatchInput(event);
    }

    public void onMouseReleased(MouseEvent event) {
        dispatchInput(event);
    }

    public void onMouseClicked(MouseEvent event) {
        dispatchInput(event);
    }

    public void onMouseEntered(MouseEvent event) {
        dispatchInput(event);
    }

    public void onMouseExited(MouseEvent event) {
        dispatchInput(event);
    }

    public void onMouseDragged(MouseEvent event) {
        dispatchInput(event);
    }

    public void onMouseMoved(MouseEvent event) {
        dispatchInput(event);
    }

    public void paintComponent(Graphics g) {
        // The clip is read before locking. Painting happens only with the sheet locked and the
        // view paintable, and the canvas goes back to the renderer pool after each paint.
        Rectangle rc = g.getClipBounds();
        synchronized (container.getTreeLock()) {
        try {
        if (acquire() && isPaintable()) {
            view.invalidate();
            Canvas dc = createContext(container, g, this, false);
            view.paint(dc, rc.x, rc.y, rc.width, rc.height);
            renderer.release((LayoutUtil) dc);
        }
        } finally {
        unlock();
        }
        }
    }

    public void paintForeground(Graphics g) {
        // Unlike paintComponent, this checks paintability before taking the locks.
        if (!isPaintable())
            return;
        Rectangle rc = g.getClipBounds();
        synchronized (container.getTreeLock()) {
        try {
            if (acquire()) {
                view.invalidate();
                Canvas dc = createContext(container, g, this, false);
                view.paintForeground(dc, rc.x, rc.y, rc.width, rc.height);
                renderer.release((LayoutUtil) dc);
            }
        }
        finally {
            unlock();
        }
        }
    }

    @Override
    public void drawLayer(Canvas graphics) {
        // Returns the layer's canvas to the renderer pool and does nothing else.
        renderer.release((LayoutUtil) graphics);
    }

    @Override
    public void attachOptional(Object comp, boolean listen) {
        Component cp;

        if (comp instanceof Component)
            cp = (Component)comp;
        else {
            Object controller = ((ViewWrapper)comp).getController();
            cp = ((AbstractSwingView)controller).container;
        }
        // Resolves comp the same way as attachAt, then removes it; listen says whether it was
        // registered for events and so must be unregistered.
        removeComponent(cp, listen);
    }

    @Override
    public void detach(Object comp) {
        if (comp instanceof Component)
            unregister((Component)comp);
    }

    public void unregister(Component comp) {
        focusManager.unregister(comp);
    }

    @Override
    public void requestFocus() {
        // Requests focus only when the recorded flag says the container does not already have it.
        if (!isContainerFocused())
            container.requestFocus();
    }

    @Override
    public void repaintRegion(int x, int y, int width, int height) {
        container.repaint(x, y, width, height);
    }

    private transient boolean sizeChanged;

    /**
     * Called from EDT after having called scheduleRepaint()
     */
    public void run() {
        // Runs on the event dispatch thread under the tree lock and then the sheet lock. Without
        // the lock or a pending request it does nothing, and the finally block clears
        // repaintPending in every case so that a new scheduleRepaint can queue again.
        synchronized (container.getTreeLock()) {
        try {
        if (!acquire() || !repaintPending)
            return;
        // While the button is held, lastEvent is replayed at most once every 100 ms, which drives
        // scrolling during a drag.
        if (mouseDown) {
            long time = System.currentTimeMillis();
            // repeat input 10 times per second
            if (time - lastEventTime >= 100 && lastEvent != null) {
                lastEventTime = time;
                dispatchInput(lastEvent);
            }
        }
        if (view != null)
            view.refresh();
        container.repaint();
        } finally {
            repaintPending = false;
            unlock();
        }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state sets only pressReady, which dispatchSelection needs for tracking and
        // auto scroll; isEnabled itself always reports true.
        pressReady = enabled;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        container.setBounds(x, y, width, height);
    }

    public void setFocusedChild(boolean focusedChild) {
        this.focusedChild = focusedChild;
    }

    public void setContainer(Container cp) {
        // The repaint manager follows any non-null container, even the current one; only a change
        // of container moves the event registration from the old one to the new one.
        if (cp != null)
            repaintManager = RepaintManager.currentManager(cp);
        if (container != cp) {
            if (container != null)
                unregister(container);
            container = cp;
            if (cp != null)
                attachComponent(cp);
        }
    }

    @Override
    public void setVisible(boolean value) {
        container.setVisible(value);
    }

    public void onTextChanged(TextEvent event) {
        if (handler != null)
            handler.textChanged((TextInput)event.getSource());
    }

    /**
     * Schedules request to call Paint later in the dispatching thread
     */
    @Override
    public void scheduleRepaint() {
        // Only the first call while nothing is pending queues run. Before canRepaint turns true
        // the request is only recorded, and acquire queues it later.
        if (!repaintPending) {
            repaintPending = true;
            if (canRepaint)
                SwingUtilities.invokeLater(this);
        }
    }

    @Override
    public void paintDirty() {
        // Paints the dirty regions the repaint manager holds right now, instead of waiting for its
        // own pass.
        repaintManager.paintDirtyRegions();
    }

    /**
     * Locks the attached sheet and returns true if the object can be refreshed/repainted.
     * Several attempts are made to follow a sheet if it changes at this time.
     * @return boolean value
     */
    boolean acquire() {
        // Loops until it locks the sheet that is still attached, or until the host is disposed or
        // has no sheet. On success the caller holds the sheet lock and must unlock it.
        while (!disposed) {
            Sheet2 sheet2 = getSheet();
            if (sheet2 == null)
                return false;
            sheet2.lock();
            if (sheet2 == getSheet() && !disposed) {
                sheet2.validate();
                // The first time painting becomes possible, a repaint requested earlier is queued
                // for real; the pending flag is cleared first so that scheduleRepaint does not
                // skip it.
                if (!canRepaint && (canRepaint = canPaint())
                    && repaintPending) {
                    repaintPending = false;
                    scheduleRepaint();
                }
                // A size change flagged by scheduleRedraw is applied here, inside the lock.
                updateSize();
                return true;
            }
            sheet2.unlock();
        }
        return false;
    }

    public void updateFocusState() {
        // focusActive is the OR of both focus flags and useStandardColors; only a change triggers
        // a repaint.
        if ((containerFocused | focusedChild | useStandardColors) !=
                focusActive) {
            focusActive = containerFocused | focusedChild | useStandardColors;
            scheduleRepaint();
        }
    }

    void resetMouse() {
        mouseDown = false;
        // Zero switches off the repeat timing that dispatchSelection advances.
        if (lastEventTime != 0L)
            lastEventTime = 0;
    }

    private void addChildAt(Component cp, boolean listen, int pos) {
        if (listen)
            attachComponent(cp);
        // A position at or past the child count appends. Example: with 3 children, 5 becomes -1
        // and appends, while 2 inserts before the third child.
        if (pos != -1 && pos >= container.getComponentCount())
            pos = -1;
        container.add(cp, pos);
    }

    private int blendColors(Color foreColor, Color backColor, float alpha) {
        float compAlpha = 1 - alpha;
        // Mixes each channel with weight alpha on the foreground and 1 - alpha on the background,
        // rounding half up. Example: red 200 over red 100 at 0.15 gives 30 + 85 = 115.
        return Palette.rgb(
                (int)(foreColor.getRed() * alpha + backColor.getRed() * compAlpha + 0.5),
                (int)(foreColor.getGreen() * alpha + backColor.getGreen() * compAlpha + 0.5),
                (int)(foreColor.getBlue() * alpha
                        + backColor.getBlue() * compAlpha + 0.5));
    }

    /**
     * Drops the alpha and keeps red, green and blue for the palette.
     */
    private int toArgb(Color color) {
        return Palette.rgb(color.getRed(), color.getGreen(), color.getBlue());
    }

    private transient Cursor[] cursors;

    private void initCursors() {
        if (cursors != null)
            return;
        // Slots 0 to 13 hold predefined cursors, with 10 and 11 repeating the north and west
        // resize cursors. Slots 14 to 38 start empty, and allocateCursor searches from 39 on.
        cursors = new Cursor[39];
        cursors[0] = Cursor.getDefaultCursor();
        cursors[1] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        cursors[2] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
        cursors[3] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
        cursors[4] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
        cursors[5] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
        cursors[6] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
        cursors[7] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        cursors[8] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
        cursors[9] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        cursors[10] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
        cursors[11] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
        cursors[12] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        cursors[13] = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    private void updateSize() {
        // Runs only after scheduleRedraw has set the flag. When the container's bounds differ from
        // the stored width and height, they are stored, resized is called and the view is
        // invalidated; throwables here are swallowed.
        if (sizeChanged) {
            sizeChanged = false;
            try {
                Rectangle rect = container.getBounds();
                if (width != rect.width || height != rect.height) {
                    width = rect.width;
                    height = rect.height;
                    resized();
                    view.invalidate();
                }
            } catch (Throwable ex) {}
        }
    }

    private InputState getInputHandler() {
        return handler.getState();
    }

    private Object getHandlerSelection() {
        return handler.getSelection();
    }

    private boolean canPaint() {
        // Painting needs a positive size, a container that is showing, and the event dispatch
        // thread.
        return width > 0 && height > 0 && container != null && container.isShowing() &&
                SwingUtilities.isEventDispatchThread();
    }

    private boolean dispatchSelection() {
        boolean result = false;
        // A running repeat timer is pushed back to now, so a real move delays the next replay in
        // run.
        if (lastEventTime != 0L)
            lastEventTime = System.currentTimeMillis();
        Object sel = getHandlerSelection();
        InputState state = getInputHandler();
        // Tracking and auto scroll need pressReady and either a held button or a tracking state.
        // The scroll target is the handler's selection when that is an InputState, and otherwise
        // the state itself.
        if (pressReady && (mouseDown || state.isTracking())) {
            if (state.isAutoScroll())
                view.scrollTo(sel != null && sel instanceof InputState
                        ? (InputState)sel : state, mouseX, mouseY);
            result = state.consumesMove();
        }
        return result;
    }

    private void setPressed(boolean value) {
        if (handler != null)
            handler.setPressed(value);
    }

    private void removeComponent(Component component, boolean listened) {
        // Bounds are read before removal so the repaint covers the vacated area; a removed view
        // component is notified afterwards.
        Rectangle rc = component.getBounds();
        container.remove(component);
        if (listened)
            unregister(component);
        container.repaint(rc.x, rc.y, rc.width, rc.height);
        if (component instanceof ViewComponent)
            findComponent(component).onRemoved();
    }

    private void updateCursor() {
        initCursors();
        // A requested cursor wins over the handler's cursor type. The cursor is set only when it
        // changes, and -1 sets nothing.
        short id = requestedCursorIndex;
        if (id == -1)
            id = getInputHandler().getCursorType();
        if (id != currentCursorIndex && container != null) {
            currentCursorIndex = id;
            if (id != -1)
                container.setCursor(cursors[id]);
        }
    }

    @Override
    public short allocateCursor(CursorRequest request, int kind) {
        // Headless, slot 0 is returned. Otherwise the first empty slot from 39 on is found, and
        // the array grows by 8 when none is empty. Example: on the first call the array has 39
        // slots, so it grows to 47 and 39 is returned.
        if (GraphicsEnvironment.isHeadless())
            return 0;
        initCursors();
        short id = 39;
        for (; id < cursors.length; ++id)
            if (cursors[id] == null)
                break;
        if (id == cursors.length) {
            Cursor[] aux = new Cursor[cursors.length + 8];
            System.arraycopy(cursors, 0, aux, 0, cursors.length);
            cursors = aux;
        }
        return id;
    }

    @Override
    public CursorResult getCursorFor(CursorRequest request, int x, int y) {
        return null;
    }

    @Override
    public void syncCursor() {
        setPressed(mouseDown);
        updateCursor();
    }

    public Decoder createImage(ByteBuffer buffer, DecodeOptions options) {
        return new Decoder(buffer, options);
    }

    public CachedItem createRenderer(Shape shape, Session session) {
        ItemWrapper item;
        // Group shapes, type 1, are keyed by group index and other shapes by the shape itself,
        // each together with the session; a miss stores a new wrapper.
        if (shape.shapeType == 1)
            itemKey.setGroup(shape.groupIndex, shape, session);
        else
            itemKey.set(shape, session);
        Cache cache = getSceneCache();
        item = (ItemWrapper)cache.get(itemKey);
        if (item == null) {
            cache.put(item = new ItemWrapper(shape, session));
        }
        // The shared key is cleared so it no longer refers to the shape and session after the
        // lookup.
        itemKey.clear();
        return item;
    }

    static {
        // Installs DirtyRegionRepaintManager once, when the class loads.
        DirtyRegionRepaintManager.install();

        String sep = System.getProperty("file.separator");
        String pathSep = System.getProperty("path.separator");
        String lineSep = System.getProperty("line.separator");
        // When the file, path and line separators are "/", ":" and a newline, a fixed color set is
        // used and useStandardColors is set. Otherwise, including when any of these properties is
        // missing, the colors come from SystemColor.
        if (sep == null || pathSep == null || lineSep == null ||
            !lineSep.equals("\n") || !pathSep.equals(":") || !sep.equals("/")) {
            colorBackground = SystemColor.window;
            colorForeground = SystemColor.windowText;
            colorSelection = SystemColor.textHighlight;
            colorSelectionText = SystemColor.textHighlightText;
            colorFace = SystemColor.control;
            colorFaceText = SystemColor.controlText;
            colorField = SystemColor.text;
            colorFieldText = SystemColor.textText;
            colorHighlight = SystemColor.controlHighlight;
            colorLightHighlight = SystemColor.controlLtHighlight;
            colorShadow = SystemColor.controlShadow;
            colorDarkShadow = SystemColor.controlDkShadow;
            // The border color comes from the look and feel's text field border when that is a
            // LineBorder, and otherwise from the window border color.
            Border border = UIManager.getBorder("TextField.border");
            colorBorder = (border instanceof LineBorder) ? ((LineBorder)border).getLineColor()
                    : SystemColor.windowBorder;
            colorActiveCaption = SystemColor.activeCaption;
        } else {
            useStandardColors = true;
            colorBackground = Color.white;
            colorForeground = Color.black;
            colorSelection = new Color(49, 106, 197);
            colorSelectionText = Color.white;
            colorFace = Color.lightGray;
            colorFaceText = Color.black;
            colorField = Color.white;
            colorFieldText = Color.black;
            colorHighlight = Color.white;
            colorLightHighlight = new Color(224, 224, 224);
            colorShadow = Color.gray;
            colorDarkShadow = Color.black;
            colorBorder = Color.black;
            colorActiveCaption = colorSelection;
        }
        // Derived once from the chosen background; updatePalette reads it through getDrawingBook.
        lightBackground = ColorUtil.isLight(colorBackground);
        renderer = GraphicsHelper.getInstance();
    }
}
