package com.selnotia.sheet;

import com.selnotia.biff.RecordHandle;
import com.selnotia.picture.DrawObject;
import com.selnotia.picture.PictureObj;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeSheet;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * A handle to a shape of a sheet, as the sheet's list of graphic objects hands it out: the shape,
 * the next shape of the list, and the picture of a picture shape.
 */
public class ShapeNode extends RecordHandle implements GRObject
{
    private final Shape shape;

    public ShapeNode(Shape shape)
    {
        super((Object) shape);
        this.shape = shape;
    }

    public Shape getShape()
    {
        return shape;
    }

    /**
     * The public type of the object (4 a chart, 7 a picture, as addGRObject takes them): a drawing
     * object's is read from its record, any other shape's is its shape type.
     */
    public short getType()
    {
        return getRecord() != null ? getCellType() : shape.getShapeType();
    }

    /**
     * The next shape of the sheet that is not hidden, or null.
     */
    public ShapeNode next()
    {
        ShapeSheet sheet = shape.parent;
        if (sheet == null)
            return null;
        for (int i = sheet.indexOf(shape) + 1; i < sheet.getChildCount(); i++)
        {
            Shape s = sheet.getChild(i);
            if (s != null && !s.isHidden())
                return s.handle.getObject();
        }
        return null;
    }

    /**
     * Gives a picture shape the image in data.
     */
    /** The image the picture shows (as setImageData). */
    public void setImage(byte[] data)
    {
        setImageData(data);
    }

    public void setImageData(byte[] data)
    {
        if (!(shape instanceof PictureObj))
            throw new IllegalStateException("not a picture");
        ((PictureObj) shape).setData(data);
    }

    /**
     * Gives a picture shape the image in the file.
     */
    public void setImageFile(String fileName)
    {
        try
        {
            FileInputStream in = new FileInputStream(fileName);
            try
            {
                setImageData(in.readAllBytes());
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new SheetException(new java.io.UncheckedIOException(e));
        }
    }
}
