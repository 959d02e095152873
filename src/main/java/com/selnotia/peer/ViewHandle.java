package com.selnotia.peer;

/**
 * A component made by a view host for a wrapper (see ComponentBase.createComponent).
 */
public interface ViewHandle {
    void destroy();
}
