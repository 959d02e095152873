package com.selnotia.view;

/**
 * A widget shown in a view, such as a drop-down list or a drop button: it keeps its model and the
 * view host (controller) it is shown by, and the handler of its input.
 */
public abstract class ViewWrapper {
    private final Object model;
    private ComponentBase controller;
    protected InputHandler handler;
    private boolean disposed;

    protected ViewWrapper(Object model, ComponentBase controller) {
        this.model = model;
        this.controller = wrapContext(controller);
    }

    /** The host this wrapper is shown by; subclasses may give it a view of their own. */
    protected ComponentBase wrapContext(ComponentBase base) {
        return base;
    }

    public ComponentBase getController() {
        return controller;
    }

    public Object getViewModel() {
        return model;
    }

    /** The palette the wrapper paints with; a wrapper that draws in colors of its own gives it. */
    public com.selnotia.graphics.Palette getPalette() {
        return null;
    }

    /** Asks the host to paint the wrapper again. */
    public void repaint() {
        repaintArea(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** Asks the host to paint the area x, y, w, h of the view again. */
    public void repaintArea(int x, int y, int w, int h) {
        if (controller != null)
            controller.repaintRegion(x, y, w, h);
    }

    public void repaintBounds(com.selnotia.graphics.Bounds area) {
        repaintArea(area.x, area.y, area.width, area.height);
    }

    /** Where the wrapper lies on the view, in pixels. */
    private final com.selnotia.graphics.Bounds bounds = new com.selnotia.graphics.Bounds();
    /** The layout of the wrapper's parts is out of date. */
    protected boolean layoutInvalid = true;
    private int zoom = 100;

    public void setBounds(int x, int y, int width, int height) {
        bounds.set(x, y, width, height);
        invalidateLayout();
    }

    /** The area the wrapper's parts are laid out in: its bounds. */
    protected void computeClientBounds(com.selnotia.graphics.Bounds result) {
        result.set(bounds.x, bounds.y, bounds.width, bounds.height);
    }

    /** The parts are laid out again before the wrapper is next painted. */
    public void invalidateLayout() {
        layoutInvalid = true;
    }

    /** Lays the parts out when their layout is out of date; subclasses lay theirs out and call this. */
    public void layoutIfNeeded() {
        layoutInvalid = false;
    }

    /** The zoom of the view the wrapper is shown in, in percent. */
    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        invalidateLayout();
    }

    private final java.util.ArrayList<ViewWrapper> children = new java.util.ArrayList<ViewWrapper>();

    /** Adds a widget shown inside this one; with paint it is painted with this one. */
    public void addChild(ViewWrapper child, boolean paint) {
        if (paint)
            children.add(child);
    }

    /**
     * Paints the wrapper into the area x, y, w, h of the canvas: the widgets draw themselves and
     * then call this, which paints the children painted with them.
     */
    public void paint(com.selnotia.graphics.Canvas canvas, int x, int y, int w, int h) {
        for (ViewWrapper child : children)
            child.paint(canvas, x, y, w, h);
    }

    /** A wrapper shows a live view: it is not copied with the book. */
    protected com.selnotia.util.Copyable createCopy(com.selnotia.biff.CopyContext context) {
        throw new UnsupportedOperationException("a view's widget is not copied");
    }

    protected void copyFrom(com.selnotia.util.Copyable source, com.selnotia.biff.CopyContext context) {
        throw new UnsupportedOperationException("a view's widget is not copied");
    }

    protected void copyFields(com.selnotia.util.CopySource other, com.selnotia.biff.CopyContext context) {
        throw new UnsupportedOperationException("a view's widget is not copied");
    }

    /** Takes the wrapper out of its host; it is not shown again. */
    public void dispose() {
        if (!disposed) {
            disposed = true;
            if (controller != null)
                controller.detach(this);
            controller = null;
        }
    }
}
