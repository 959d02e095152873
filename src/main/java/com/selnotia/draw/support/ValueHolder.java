package com.selnotia.draw.support;

/**
 * Carries one value out of a call that returns something else.
 */
public class ValueHolder {
    private Object value;

    public Object get() {
        return value;
    }

    public void set(Object value) {
        this.value = value;
    }
}
