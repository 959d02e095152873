package com.selnotia.drawing;

import com.selnotia.shape.FillFormat;
import com.selnotia.shape.Shape;

/**
 * The format of a chart part as a reader writes into it: the sheet's shape format over the fill
 * and line of the part (see com.selnotia.sheet.ShapeFormat).
 */
public class ShapeFormat extends com.selnotia.sheet.ShapeFormat
{
    public ShapeFormat(Shape shape, Object owner, FillFormat format)
    {
        super(shape, owner, format);
    }
}
