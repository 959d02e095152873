package com.selnotia.picture;

/**
 * A reference from a chart's view context to an object of the chart, which the context resolves
 * to the object's record (ViewContext.resolveObject).
 */
public class ShapeRef
{
    private final Object target;

    public ShapeRef(Object target)
    {
        this.target = target;
    }

    public Object getTarget()
    {
        return target;
    }
}
