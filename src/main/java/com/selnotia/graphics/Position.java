package com.selnotia.graphics;

/**
 * The position of a drawn object as the book's table of positions keeps it: an anchor.
 */
public interface Position extends com.selnotia.picture.Anchor {
}
