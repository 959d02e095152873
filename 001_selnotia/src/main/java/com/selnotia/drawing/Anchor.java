package com.selnotia.drawing;

import com.selnotia.shape.Geometry;

/**
 * Where a shape stands on its sheet as the drawing layer keeps it (a cell anchor, ChartAnchor):
 * whether the shape is resized with the cells it is anchored to.
 */
public abstract class Anchor extends Geometry implements com.selnotia.picture.Anchor, com.selnotia.record.ObjectCreator
{
    /** An object made from an anchor stands at the anchor itself. */
    public Anchor getAnchor()
    {
        return this;
    }
}
