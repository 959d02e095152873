package com.selnotia.graphics;

import com.selnotia.shape.Shape;

/**
 * Hears of the changes of a shape's geometry, when an edit of the shape ends.
 */
public interface ShapeListener
{
    void shapeChanged(Shape shape);
}
