package com.selnotia.draw;

import com.selnotia.util.AbstractArray;

/**
 * A 2D affine transform; TransformMatrix implements it over java.awt.geom.AffineTransform.
 */
public abstract class TransformBase extends AbstractArray
{
    public abstract void concatenate(TransformBase xf);

    public abstract void preConcatenate(TransformBase xf);

    public abstract void setTransform(TransformBase xf);

    /**
     * Returns null when the transform cannot be inverted.
     */
    public abstract TransformBase invert();

    public abstract void rotate(double theta);

    public abstract void scale(double a, double b);

    public abstract void setIdentity();

    public abstract void setRotation(double angleRadians);

    public abstract void setRotationAbout(double angle, long px, long py);

    public abstract void setTranslation(long a, long b);

    public abstract void translate(long a, long b);

    public abstract void transformPoints(double[] source, int ps, double[] des, int pd, int np);

    public abstract void transformPoint(CellOffset pos);
}
