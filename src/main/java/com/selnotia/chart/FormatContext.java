package com.selnotia.chart;

import com.selnotia.draw.RGBColor;
import com.selnotia.graphics.Palette;

/**
 * What the format property sets of a chart part (ShapeFormat, ProtectedCell) work in: the
 * palette their colors are indices into, the marker format a series style is read through, and
 * which axis group is primary.
 */
public class FormatContext
{
    /**
     * The axis group indices of the primary and the secondary axes.
     */
    public static class Axes
    {
        private int primary = 0;
        private int secondary = 1;

        public void assign(int primary, int secondary)
        {
            this.primary = primary;
            this.secondary = secondary;
        }

        public int getPrimary()
        {
            return primary;
        }

        public int getSecondary()
        {
            return secondary;
        }
    }

    public final Axes axes = new Axes();
    public final ShapeFormat shapeFormat;
    private final Palette palette;

    public FormatContext(Palette palette)
    {
        this.palette = palette;
        this.shapeFormat = new ShapeFormat(this);
        this.shapeFormat.initDefaults();
    }

    /**
     * Gives a color that names a palette index the RGB of that entry.
     */
    public void resolveColor(RGBColor color)
    {
        int index = color.getIndex();
        if (palette != null && index >= 0 && index < Palette.getSize())
            color.setRGB(palette.getColor(index));
    }
}
