package com.selnotia.paint;

import com.selnotia.enums.FillPreset;

/**
 * The fill of a chart part: none set, no fill, a solid color with an opacity, a pattern of two
 * colors, a preset, or gradient XML kept as it was read.
 */
public class Fill
{
    private static final int EMPTY = 0, NO_FILL = 1, SOLID = 2, PATTERN = 3, PRESET = 4, GRADIENT = 5;

    private int kind = EMPTY;
    private ColorRef foreColor = new ColorRef(0xFFFFFF, false);
    private ColorRef backColor = new ColorRef(0, false);
    private double opacity = 1;
    private int pattern;
    private FillPreset preset;
    private String xml;

    public boolean isEmpty()
    {
        return kind == EMPTY;
    }

    public boolean isNoFill()
    {
        return kind == NO_FILL;
    }

    public boolean isSolid()
    {
        return kind == SOLID || kind == GRADIENT;
    }

    public boolean isPattern()
    {
        return kind == PATTERN;
    }

    public boolean isPreset()
    {
        return kind == PRESET;
    }

    public void setNoFill()
    {
        kind = NO_FILL;
    }

    /**
     * A solid fill of a 0xRRGGBB color.
     */
    public void setColor(int rgb)
    {
        kind = SOLID;
        foreColor = new ColorRef(rgb, false);
    }

    /**
     * Sets the color the fill is drawn in; a fill not yet set becomes solid.
     */
    public void setForeColor(int rgb)
    {
        if (kind == EMPTY || kind == NO_FILL)
            kind = SOLID;
        foreColor = new ColorRef(rgb, false);
    }

    public void setBackColor(int rgb)
    {
        backColor = new ColorRef(rgb, false);
    }

    public void setTransparency(float transparency)
    {
        opacity = 1 - transparency;
    }

    public void setPattern(int pattern, int foreRgb, int backRgb)
    {
        kind = PATTERN;
        this.pattern = pattern;
        foreColor = new ColorRef(foreRgb, false);
        backColor = new ColorRef(backRgb, false);
    }

    public void setPreset(FillPreset preset)
    {
        kind = PRESET;
        this.preset = preset;
    }

    /**
     * Gradient fill XML, written back as it was read.
     */
    public void setGradientXml(String xml)
    {
        kind = GRADIENT;
        this.xml = xml;
    }

    public String getXml()
    {
        return xml;
    }

    public double getOpacity()
    {
        return opacity;
    }

    public ColorRef getForeColor()
    {
        return foreColor;
    }

    public ColorRef getBackColor()
    {
        return backColor;
    }

    public int getPattern()
    {
        return pattern;
    }

    public FillPreset getPreset()
    {
        return preset;
    }

    public void reset()
    {
        kind = EMPTY;
        opacity = 1;
        xml = null;
        preset = null;
    }

    /** Takes the kind, colors, pattern and gradient of other. */
    public void copyFrom(Fill other)
    {
        kind = other.kind;
        foreColor = other.foreColor;
        backColor = other.backColor;
        opacity = other.opacity;
        pattern = other.pattern;
        preset = other.preset;
        xml = other.xml;
    }
}
