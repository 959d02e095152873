package com.selnotia.picture;

/**
 * How a drawn object is tied to its sheet: to a range of cells it may be resized with, or with a
 * fixed size.
 */
public interface Anchor
{
    /**
     * True when the object is resized with the cells it is anchored to.
     */
    boolean isResizable();
}
