package com.selnotia.chart;

import com.selnotia.draw.RGBColor;
import com.selnotia.format.ColorRecord;
import com.selnotia.paint.LineStyle;

/**
 * The line of a chart part as the chart API sets it: automatic, none or a line of its own with a
 * color, a style (1 solid, 2 to 9 dashes) and a weight (15 a point; a hairline is a quarter
 * point), and a shadow. It writes into the line of the part's format (LineStyle), whose width is
 * in EMU.
 */
public class LineFormat
{
    /**
     * A line style by its value.
     */
    public static class Style
    {
        private final short value;

        public Style(short value)
        {
            this.value = value;
        }

        public short getValue()
        {
            return value;
        }
    }

    /**
     * A line weight by its value: 0 hairline, 15 narrow (1 point), 30 medium, 45 wide.
     */
    public static class Weight
    {
        private final int value;

        public Weight(int value)
        {
            this.value = value;
        }

        public short getValue()
        {
            return (short) value;
        }
    }

    private final LineStyle line;
    private boolean shadow;

    public LineFormat(LineStyle line)
    {
        this.line = line;
    }

    public RGBColor getColor()
    {
        int rgb = line.getFill().getForeColor().getColor();
        return new RGBColor(rgb, rgb);
    }

    public void setColor(RGBColor color)
    {
        line.setColor(new ColorRecord(color.getPixel(), -1));
    }

    public boolean isAuto()
    {
        return line.isAutomatic();
    }

    public void setAuto()
    {
        line.setAutomatic();
    }

    public boolean isNone()
    {
        return line.isNone();
    }

    public void setNone()
    {
        line.setNone();
    }

    public void setCustom()
    {
        line.setCustom();
    }

    public Style getStyle()
    {
        return new Style((short) line.getDashStyle());
    }

    public void setStyle(Style style)
    {
        line.setStyle(style.getValue());
    }

    private static final int EMU_PER_POINT = 12700;

    public Weight getWeight()
    {
        return new Weight(line.getWidth() <= EMU_PER_POINT / 4 ? 0 : line.getWidth() * 15 / EMU_PER_POINT);
    }

    public void setWeight(Weight weight)
    {
        line.setWidth(weight.value <= 0 ? EMU_PER_POINT / 4 : weight.value * EMU_PER_POINT / 15);
        line.setCustom();
    }

    public boolean hasShadow()
    {
        return shadow;
    }

    public void setShadow(boolean shadow)
    {
        this.shadow = shadow;
    }
}
