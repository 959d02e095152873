package com.selnotia.picture;

/**
 * A page of drawn shapes: the drawing of one sheet, whose top-level shapes it holds. As the
 * container of the sheet's drawing objects it stands on the sheet itself (no parent, no anchor).
 */
public class DrawingPage extends com.selnotia.drawing.ObjectContainer implements DrawingContainer
{
    private final Drawing drawing;

    public DrawingPage(Drawing drawing)
    {
        super(null, null);
        this.drawing = drawing;
    }

    public Drawing getDrawing()
    {
        return drawing;
    }

    /** The shape becomes one of the drawing's objects. */
    public void addShape(DrawingShape shape)
    {
        drawing.getObjects().add(shape);
    }
}
