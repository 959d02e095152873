package com.selnotia.view;

import com.selnotia.core.CursorRequest;
import com.selnotia.core.Settings;
import com.selnotia.core.Sheet2;
import com.selnotia.graphics.Bounds;
import com.selnotia.graphics.Canvas;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Session;
import com.selnotia.h.Environment;
import com.selnotia.j.CursorResult;
import com.selnotia.j.Layout;
import com.selnotia.j.PainterFactory;
import com.selnotia.output.PrintRequest;
import com.selnotia.output.PrintResult;
import com.selnotia.peer.FormPeer;
import com.selnotia.peer.LoadHelper;
import com.selnotia.peer.ObjectHolder;
import com.selnotia.peer.ViewHandle;
import com.selnotia.print.PrinterFactory;
import com.selnotia.sheet.SheetView;
import com.selnotia.peer.Loader;
import com.selnotia.ui.HandlerView;
import com.selnotia.ui.ViewHandler;
import com.selnotia.util.CacheOwner;

import java.awt.Dimension;
import java.awt.print.PrinterJob;
import java.util.Locale;

/**
 * The host side of a view: it owns the view that paints (a Layout, the host's own delegate until
 * a sheet view is attached), the input handler that gets the mouse and keys, and the component it
 * serves. The toolkit-bound work is left to subclasses such as AbstractSwingView.
 */
public abstract class ComponentBase implements PrinterFactory {
    /** The input handler; null until one is attached. */
    protected transient HandlerView handler;
    /** The view that paints; the host's delegate until a sheet view is attached. */
    protected transient Layout view;
    protected transient int width;
    protected transient int height;
    protected transient boolean disposed;
    private transient Object owner;
    private transient FontProperties font;
    private transient CacheOwner cacheOwner;

    protected ComponentBase() {
        view = createDelegate();
    }

    /** Registers the object this host serves: a ViewComponent, or the panel it paints on. */
    public void register(Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }

    /** Attaches the view that paints and the handler that gets the input. */
    public void attach(Layout view, HandlerView handler) {
        this.view = view;
        this.handler = handler;
        updatePalette();
        scheduleRepaint();
    }

    /** Sets up a host made for a wrapper: the wrapper's view with the given options. */
    public void init(ViewWrapper wrapper, ViewOption option) {
        register(wrapper);
        if (option != null)
            font = option.getFont();
    }

    /** A view that shows wrapper, painted by the given handler's view, in this host's state. */
    public ComponentBase bind(ViewWrapper wrapper, ViewHandler handler) {
        ComponentBase bound = snapshot();
        bound.register(wrapper);
        if (handler != null)
            bound.view = handler;
        return bound;
    }

    /** A host sharing this one's view, handler and size, for a child view. */
    public ComponentBase snapshot() {
        return this;
    }

    /** The context the host's canvases and caches share, in the default locale. */
    public synchronized CacheOwner getCacheOwner() {
        if (cacheOwner == null)
            cacheOwner = new CacheOwner();
        return cacheOwner;
    }

    public Layout getDocument() {
        return view;
    }

    /** The shared book state the view paints, or null before a sheet view is attached. */
    public Sheet2 getSheet() {
        return view == null ? null : view.getGroup();
    }

    public void lock() {
        Sheet2 sheet = getSheet();
        if (sheet != null)
            sheet.lock();
    }

    /** Releases the lock taken by lock() or acquire(); does nothing when this thread holds none. */
    public void unlock() {
        Sheet2 sheet = getSheet();
        if (sheet != null && sheet.isCurrentThread())
            sheet.unlock();
    }

    public boolean isPaintable() {
        return !disposed && view != null && width > 0 && height > 0;
    }

    /** Called when the size changed: the view lays itself out again. */
    protected void resized() {
        if (view != null)
            view.onResized();
    }

    public String getToolTipText() {
        return view == null ? null : view.getToolTipText(getMouseX(), getMouseY());
    }

    /** The font of the view, as given by the option it was made with, else the default font (10 point Arial). */
    public FontProperties getFont() {
        return font != null ? font : new FontProperties();
    }

    /** The locale of the book shown, or the default one before a book is attached. */
    public Locale getLocale() {
        Sheet2 sheet = getSheet();
        return sheet != null ? sheet.getLocale() : Locale.getDefault();
    }

    /** The settings that formulas typed in the view are read with: those of the book shown. */
    public Settings getLexerSettings() {
        Sheet2 sheet = getSheet();
        return sheet == null ? null : sheet.settings;
    }

    /** True while an input method is composing text for the view. */
    public abstract boolean isComposing();

    /** Lets a text field of the view take the focus and pass its input to the host. */
    public abstract void addFocusable(TextControl control);

    public abstract void removeFocusable(TextControl control);

    /**
     * Asks the user for a text, showing title and starting from text with the given selection;
     * rows and columns size the field. Null when the user cancels.
     */
    public abstract String promptText(String title, String text, int rows, int columns, int selStart, int selEnd);

    /** Detaches the view and the handler; the host is not used afterwards. */
    public void release() {
        disposed = true;
        handler = null;
        view = null;
    }

    /** The view's layout request: the host may change the target of the request. */
    public void updateLayout(LayoutRequest request) {
        request.done = true;
    }

    // factories of the objects a host shows; this host makes none, so callers get null

    public SheetView createEngineView(EngineManager engineManager, int engineType, boolean editEnabled) {
        return null;
    }

    public void resolve(ObjectHolder holder) {
        holder.value = owner;
    }

    public String buildReference(String definedTableName, String definedRangeFormula, int bigField, int smallField, int col, int row) {
        return null;
    }

    public FormPeer createForm(boolean boxForm) {
        return null;
    }

    public Loader createLoader(LoadHelper loadHelper) {
        return null;
    }

    public ViewHandle createComponent(ViewWrapper viewWrapper, ViewOption viewOption) {
        return null;
    }

    // the toolkit side, done by the subclass

    /** Puts the colors of the view's own parts (window, faces, shadows, selection) into the palette of the book shown. */
    public abstract void updatePalette();

    public abstract void attachAt(Object comp, boolean paint, int pos);

    public abstract void attach(Object comp);

    public abstract void attachOptional(Object comp, boolean listen);

    public abstract void detach(Object comp);

    public abstract void syncState();

    public abstract PrintResult getPrintResult(PrintRequest request);

    public abstract PrintResult print(PrintRequest request, PrinterJob job);

    public abstract Layout createDelegate();

    public abstract PainterFactory createPainter();

    public abstract void fillBounds(Bounds result);

    public abstract boolean isDisplayable();

    public abstract Canvas getRenderContext();

    public abstract void drawLayer(Canvas graphics);

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract Dimension getPreferredSize();

    public abstract ViewComponent getLastComponent();

    public abstract int getMouseX();

    public abstract int getMouseY();

    public abstract Environment getContext();

    public abstract int getRevision();

    public abstract boolean isFocusActive();

    public abstract boolean isAltPressed();

    public abstract boolean isCtrlPressed();

    public abstract boolean isMetaPressed();

    public abstract boolean isShiftPressed();

    public abstract boolean isContainerFocused();

    public abstract boolean isEnabled();

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isClick();

    public abstract boolean isMouseDown();

    public abstract boolean isRightClick();

    public abstract boolean canDrag();

    public abstract boolean isShowing();

    public abstract int handleCommand(String message, String title, short param);

    public abstract void requestFocus();

    public abstract void repaintRegion(int x, int y, int width, int height);

    public abstract void setBounds(int x, int y, int width, int height);

    public abstract void setVisible(boolean visible);

    public abstract void scheduleRepaint();

    public abstract void paintDirty();

    public abstract short allocateCursor(CursorRequest request, int kind);

    public abstract CursorResult getCursorFor(CursorRequest request, int x, int y);

    public abstract void syncCursor();
}
