package com.selnotia.picture;

import com.selnotia.draw.PropertyOwner;

/**
 * The owner of a shape's fill: it resolves the fill's palette colors, and its picture store holds
 * the pictures of pattern and picture fills.
 */
public interface ShapeOwner extends PropertyOwner
{
    PictureList getPictureStore();
}
