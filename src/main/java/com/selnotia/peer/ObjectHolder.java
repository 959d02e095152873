package com.selnotia.peer;

/**
 * Holds an object that a view host resolves in place (see ComponentBase.resolve).
 */
public class ObjectHolder {
    public Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }
}
