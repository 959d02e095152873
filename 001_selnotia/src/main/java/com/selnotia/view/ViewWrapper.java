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
