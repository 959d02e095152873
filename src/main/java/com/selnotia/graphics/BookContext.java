package com.selnotia.graphics;

/**
 * The book a drawing belongs to, as the drawing layer reaches it: its drawing group.
 */
public interface BookContext
{
    DrawingGroup getDrawingGroup();

    /** Whether a sheet of the book has drawn objects (the drawing group then lists their drawings). */
    boolean hasDrawings();
}
