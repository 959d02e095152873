package com.selnotia.picture;

/**
 * A picture of a book's picture store: its image bytes.
 */
public interface PictureEntry
{
    byte[] getData();

    /**
     * Empties the entry: its bytes are dropped.
     */
    void clear();
}
