package com.selnotia.paint;

import com.selnotia.format.ColorRecord;

/**
 * The line of a chart part: automatic, none, or a color with a dash style (1 solid, 2 to 9
 * dashes) and a width in EMUs.
 */
public class LineStyle
{
    private boolean automatic = true;
    private boolean none;
    private int dashStyle = 1;
    private int width;
    private final Fill fill = new Fill();

    public boolean isDefault()
    {
        return automatic && width == 0;
    }

    public boolean isAutomatic()
    {
        return automatic;
    }

    public boolean isNone()
    {
        return none;
    }

    /**
     * Back to the automatic line of the part, keeping its style and width.
     */
    public void setAutomatic()
    {
        automatic = true;
        none = false;
    }

    /**
     * A line of its own: neither automatic nor none.
     */
    public void setCustom()
    {
        automatic = false;
        none = false;
    }

    public void setNone()
    {
        none = true;
        automatic = false;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getDashStyle()
    {
        return dashStyle;
    }

    public void setStyle(int dashStyle)
    {
        this.dashStyle = dashStyle;
        if (dashStyle > 0)
        {
            automatic = false;
            none = false;
        }
    }

    public void setColor(ColorRecord color)
    {
        fill.setColor(color.getRgb());
        automatic = false;
        none = false;
    }

    public Fill getFill()
    {
        return fill;
    }

    public void reset()
    {
        automatic = true;
        none = false;
        dashStyle = 1;
        width = 0;
        fill.reset();
    }

    /** Takes the kind, dash style, width and color of other. */
    public void copyFrom(LineStyle other)
    {
        automatic = other.automatic;
        none = other.none;
        dashStyle = other.dashStyle;
        width = other.width;
        fill.copyFrom(other.fill);
    }
}
