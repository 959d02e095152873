package com.selnotia.graphics;

/**
 * Where a drawing read into a book comes from (a picture file, a drawing stream): the book wraps
 * it in the input its readers take (GraphicsOwner.createDrawingInput).
 */
public interface GraphicsSource
{
}
