package com.selnotia.draw;

/**
 * The borders of a cell: a line style code and a color for each side and for the diagonal, and
 * whether the diagonal runs down, up or both.
 */
public class BorderSet
{
    public int leftStyle;
    public int rightStyle;
    public int topStyle;
    public int bottomStyle;
    public int diagStyle;
    public RGBColor leftColor = new RGBColor(0);
    public RGBColor rightColor = new RGBColor(0);
    public RGBColor topColor = new RGBColor(0);
    public RGBColor bottomColor = new RGBColor(0);
    public RGBColor diagColor = new RGBColor(0);
    public boolean diagDown;
    public boolean diagUp;

    public void set(int leftStyle, int rightStyle, int topStyle, int bottomStyle, int diagStyle, RGBColor leftColor,
        RGBColor rightColor, RGBColor topColor, RGBColor bottomColor, RGBColor diagColor, boolean diagDown, boolean diagUp)
    {
        this.leftStyle = leftStyle;
        this.rightStyle = rightStyle;
        this.topStyle = topStyle;
        this.bottomStyle = bottomStyle;
        this.diagStyle = diagStyle;
        this.leftColor = leftColor;
        this.rightColor = rightColor;
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        this.diagColor = diagColor;
        this.diagDown = diagDown;
        this.diagUp = diagUp;
    }

    public void copyFrom(BorderSet other)
    {
        set(other.leftStyle, other.rightStyle, other.topStyle, other.bottomStyle, other.diagStyle,
            new RGBColor(other.leftColor), new RGBColor(other.rightColor), new RGBColor(other.topColor),
            new RGBColor(other.bottomColor), new RGBColor(other.diagColor), other.diagDown, other.diagUp);
    }

    public boolean sameAs(BorderSet other)
    {
        return leftStyle == other.leftStyle && rightStyle == other.rightStyle && topStyle == other.topStyle
            && bottomStyle == other.bottomStyle && diagStyle == other.diagStyle && diagDown == other.diagDown
            && diagUp == other.diagUp && leftColor.sameAs(other.leftColor) && rightColor.sameAs(other.rightColor)
            && topColor.sameAs(other.topColor) && bottomColor.sameAs(other.bottomColor)
            && diagColor.sameAs(other.diagColor);
    }
}
