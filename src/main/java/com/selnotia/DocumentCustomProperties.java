package com.selnotia;

import java.util.Enumeration;

/**
 * The user-defined properties of a document, by name.
 */
public interface DocumentCustomProperties {
    Enumeration getPropsKeys();

    Object getPropertyValue(String name);

    void setPropertyValue(String name, Object value);
}
