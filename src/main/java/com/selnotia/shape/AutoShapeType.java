package com.selnotia.shape;

/**
 * The type of an auto shape: 0 rectangle, 1 oval, 2 line, 3 text box, as AutoShape names them.
 */
public class AutoShapeType implements com.selnotia.sheet.ShapeRef
{
    private final short type;

    public AutoShapeType(short type)
    {
        this.type = type;
    }

    public short getType()
    {
        return type;
    }
}
