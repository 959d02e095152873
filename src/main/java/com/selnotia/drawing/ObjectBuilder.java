package com.selnotia.drawing;

import com.selnotia.core.ModelException;
import com.selnotia.shape.Shape;

/**
 * Builds the drawing objects of a book: an object of a kind, placed at an anchor.
 */
public interface ObjectBuilder
{
    Shape create(short type, Anchor pos) throws ModelException;
}
