package com.selnotia.drawing;

/**
 * The context the drawing of a container runs in: the container it belongs to.
 */
public class DrawingContext implements ChartContext
{
    private final DrawingContainer container;

    public DrawingContext(DrawingContainer container)
    {
        this.container = container;
    }

    public DrawingContainer getContainer()
    {
        return container;
    }
}
