package com.selnotia.util;

/**
 * A view operation that cannot be done in the view's state, such as splitting a view that does
 * not allow it.
 */
public class ViewException extends Exception {
    public ViewException(String message) {
        super(message);
    }
}
