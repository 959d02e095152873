package com.selnotia.shape;

import com.selnotia.util.AbstractArray;

/**
 * Where a shape stands on its sheet: anchors extend it. A shape keeps its own copy of the
 * geometry it is given, made through the copy protocol of AbstractArray.
 */
public abstract class Geometry extends AbstractArray
{
}
