package com.selnotia.picture;

/**
 * A page of drawn shapes: the drawing of one sheet, whose top-level shapes it holds.
 */
public class DrawingPage implements DrawingContainer
{
    private final Drawing drawing;

    public DrawingPage(Drawing drawing)
    {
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
