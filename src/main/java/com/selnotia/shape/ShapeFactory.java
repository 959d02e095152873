package com.selnotia.shape;

/**
 * The kinds of the shapes a sheet's shape list makes, as the readers ask for them: a label shape
 * of kind 4 is a cell comment, one of kind 3 a text box (their group index is their kind).
 */
public final class ShapeFactory
{
    public static final ShapeFactory INSTANCE = new ShapeFactory();

    private static final short COMMENT = 4;

    private ShapeFactory()
    {
    }

    /** The kind of a cell comment. */
    public short commentType()
    {
        return COMMENT;
    }
}
