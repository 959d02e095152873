package com.selnotia.draw;

/**
 * A font as an XLS FONT record stores it: name is the font's name; minIndex is the height in twips; hidden, locked,
 * collapsed, outlineFlag and summaryFlag are the italic, underline, strike-out, outline and shadow
 * bits; wide is bold; thin and hasBorder are superscript and subscript; outlineLevel is the
 * character set and width the family.
 */
public class FontRecord
{
    public String name = "Arial";
    public int minIndex = 200;
    public boolean hidden;
    public boolean locked;
    /** The kind of underline (1 single, 2 double, 0x21 and 0x22 accounting) when locked says there is one. */
    public int underlineStyle;
    public boolean collapsed;
    public boolean outlineFlag;
    public boolean summaryFlag;
    public boolean wide;
    public boolean thin;
    public boolean hasBorder;
    public int outlineLevel;
    public int width;
    private RGBColor color = new RGBColor(0);

    /**
     * The color of the font; index 0 stands for the automatic color.
     */
    public RGBColor getFont()
    {
        return color;
    }

    public void setFont(RGBColor color)
    {
        this.color = color;
    }
}
