package com.selnotia.drawing;

import com.selnotia.graphics.Session;
import com.selnotia.shape.Shape;

/**
 * Maps the shapes of a sheet onto a view: the rectangle, in the view's pixels, a shape covers.
 */
public interface Transformer
{
    Session toView(Shape shape);
}
