package com.selnotia.drawing;

import com.selnotia.shape.ShapeHost;

/**
 * The book a drawing container belongs to, as the drawing layer sees it: the host of its shapes.
 */
public interface Book extends ShapeHost
{
}
