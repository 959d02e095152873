/*
 * Implements TransformBase with a java.awt.geom.AffineTransform. Each method that takes another
 * TransformBase or Constraint casts it to TransformMatrix, so passing another subclass throws
 * ClassCastException. Copying builds an identity instance with newInstance and then copies the
 * source matrix into it with setTransform.
 */
package com.selnotia;

import com.selnotia.draw.CellOffset;
import com.selnotia.draw.TransformBase;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

import java.awt.geom.AffineTransform;

public class TransformMatrix extends TransformBase implements Cloneable
{
    AffineTransform transform;

    public TransformMatrix()
    {
        this.transform = new AffineTransform();
        transform.setToIdentity();
    }

    /**
     * Stores the given transform object itself, so later changes through either reference affect
     * both.
     */
    TransformMatrix(AffineTransform xf)
    {
        this.transform = xf;
    }

    @Override
    public Copyable2 newInstance(CopyInfo info)
    {
        return new TransformMatrix();
    }

    @Override
    public void copy(Constraint src, CopyInfo info)
    {
        TransformMatrix tm = (TransformMatrix) src;
        this.setTransform(tm);
    }

    @Override
    public void concatenate(TransformBase xf)//合并
    {
        // Current times xf: xf acts on points first, then the current transform.
        this.transform.concatenate(((TransformMatrix) xf).transform);
    }

    @Override
    public void setTransform(TransformBase xf)//设置为xf的变换
    {
        this.transform.setTransform(((TransformMatrix) xf).transform);
    }

    @Override
    public TransformBase invert()//求逆,不可逆时返回null
    {
        try
        {
            // createInverse throws NoninvertibleTransformException for a singular matrix, such as
            // after scale(0, 1), and that case returns null; the inverse is a new object and this
            // one is left unchanged.
            return new TransformMatrix(this.transform.createInverse());
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public boolean equals(Constraint other)
    {
        // Compares the six matrix values exactly, so tiny rounding differences count as unequal.
        return transform.equals(((TransformMatrix) other).transform);
    }

    @Override
    public void rotate(double theta)
    {
        transform.rotate(theta);
    }

    @Override
    public void preConcatenate(TransformBase xf)//xf作用在当前变换之后
    {
        this.transform.preConcatenate(((TransformMatrix) xf).transform);
    }

    @Override
    public void scale(double sx, double sy)
    {
        transform.scale(sx, sy);
    }


    @Override
    public void setIdentity()
    {
        transform.setToIdentity();
    }


    @Override
    public void setRotation(double angleRadians)//设置为旋转角度
    {
        transform.setToRotation(angleRadians);
    }

    @Override
    public void setRotationAbout(double angle, long px, long py)//设置为绕定点旋转角度
    {
        // The long pivot coordinates are widened to double for AffineTransform.
        transform.setToRotation(angle, px, py);
    }


    @Override
    public void setTranslation(long tx, long ty)
    {
        transform.setToTranslation(tx, ty);
    }

    @Override
    public void transformPoints(double[] source, int sourceOffset, double[] target, int targetOffset, int count)//变换一组点
    {
        transform.transform(source, sourceOffset, target, targetOffset, count);
    }


    /**
     * Scratch pair reused by every transformPoint call.
     */
    double point[] = new double[2];


    @Override
    public void transformPoint(CellOffset pos)
    {
        // Row is used as x and column as y. Example: after setRotation(Math.PI / 2), row 2, column
        // 0 becomes row 0, column 2; the int casts truncate toward zero, so 2.9 becomes 2.
        point[0] = pos.row;
        point[1] = pos.column;
        transform.transform(point, 0, point, 0, 1);
        pos.row = (int) point[0];
        pos.column = (int) point[1];
    }

    @Override
    public void translate(long tx, long ty)
    {
        transform.translate(tx, ty);
    }
}
