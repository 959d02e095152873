package com.selnotia.picture;

import com.selnotia.draw.RGBColor;
import com.selnotia.shape.Shape;

/**
 * The line a drawn object is outlined with, as its properties give it: color (448), weight in
 * EMUs (459), style (462), whether it is hidden (508) and the heads at its ends (464 to 469).
 */
public class LineSpec
{
    public int lineStyle = 1;
    public int startMarker;
    public int endMarker;
    private int startArrowWidth = 1;
    private int startArrowLength = 1;
    private int endArrowWidth = 1;
    private int endArrowLength = 1;
    private int weight = 9525;
    private boolean hidden;
    private RGBColor color = new RGBColor(0, 0);

    public void load(ShapeContext context, DrawObject object)
    {
        int rgb = ColorRefs.resolveRefValue(context.getPalette(), object.getIntProperty(Shape.LINE_COLOR), 0);
        color = new RGBColor(rgb, rgb);
        weight = object.getIntProperty(Shape.LINE_WIDTH) > 0 ? object.getIntProperty(Shape.LINE_WIDTH) : 9525;
        lineStyle = object.getIntProperty((short) 462) > 0 ? object.getIntProperty((short) 462) : 1;
        hidden = object.hasProperty(Shape.NO_LINE);
        startMarker = object.getIntProperty((short) 464);
        endMarker = object.getIntProperty((short) 465);
        startArrowWidth = object.getProperties().containsKey((short) 466) ? object.getIntProperty((short) 466) : 1;
        startArrowLength = object.getProperties().containsKey((short) 467) ? object.getIntProperty((short) 467) : 1;
        endArrowWidth = object.getProperties().containsKey((short) 468) ? object.getIntProperty((short) 468) : 1;
        endArrowLength = object.getProperties().containsKey((short) 469) ? object.getIntProperty((short) 469) : 1;
    }

    public void copyFrom(LineSpec other)
    {
        lineStyle = other.lineStyle;
        startMarker = other.startMarker;
        endMarker = other.endMarker;
        startArrowWidth = other.startArrowWidth;
        startArrowLength = other.startArrowLength;
        endArrowWidth = other.endArrowWidth;
        endArrowLength = other.endArrowLength;
        weight = other.weight;
        hidden = other.hidden;
        color = other.color;
    }

    public RGBColor getColor()
    {
        return color;
    }

    /**
     * The weight of the line in EMUs.
     */
    public int getWeight()
    {
        return weight;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean hasArrowHeads()
    {
        return startMarker != 0 || endMarker != 0;
    }

    /** The head at the start: 0 none, 1 arrow, 2 filled arrow, 3 diamond, 4 oval, 5 open arrow. */
    public int getStartArrowType()
    {
        return startMarker;
    }

    public int getEndArrowType()
    {
        return endMarker;
    }

    /** 0 narrow, 1 medium, 2 wide. */
    public int getStartArrowWidth()
    {
        return startArrowWidth;
    }

    /** 0 short, 1 medium, 2 long. */
    public int getStartArrowLength()
    {
        return startArrowLength;
    }

    public int getEndArrowWidth()
    {
        return endArrowWidth;
    }

    public int getEndArrowLength()
    {
        return endArrowLength;
    }
}
