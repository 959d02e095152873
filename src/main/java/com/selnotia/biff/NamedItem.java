package com.selnotia.biff;

/**
 * An item with an id, a name, a title and a description.
 */
public interface NamedItem {
    /**
     * No uniqueness or null rule is stated here for any of these values.
     */
    int getId();
    String getName();
    String getTitle();
    String getDescription();
}
