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

    /**
     * Puts the corners of the anchor into corners as columns and rows (left, top, right, bottom;
     * a fraction lies within its cell): false, corners untouched, for an anchor not tied to cells.
     */
    public boolean getCorners(double[] corners)
    {
        return false;
    }

    /** Moves the anchor to the corners given as columns and rows; false for one not tied to cells. */
    public boolean setCorners(double x1, double y1, double x2, double y2)
    {
        return false;
    }
}
