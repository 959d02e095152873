package com.selnotia.util;

/**
 * An element of a SortableList.
 */
public interface ListElement {
}
