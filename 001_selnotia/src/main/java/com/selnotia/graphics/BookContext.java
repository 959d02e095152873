package com.selnotia.graphics;

/**
 * The book a drawing belongs to, as the drawing layer reaches it: its drawing group.
 */
public interface BookContext
{
    DrawingGroup getDrawingGroup();
}
