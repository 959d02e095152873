package com.selnotia.graphics;

import com.selnotia.sheet.DrawingInput;

/**
 * The book as the owner of the graphics drawn in it: it shares its drawing group (BookContext)
 * and turns a source of drawing data into the input its readers take.
 */
public interface GraphicsOwner extends BookContext
{
    DrawingInput createDrawingInput(GraphicsSource input);
}
