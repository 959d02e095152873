package com.selnotia.draw;

import com.selnotia.graphics.Palette;

/**
 * The container of the styles of a drawing: their colors are indices into its palette.
 */
public abstract class StyleContainer implements PropertyOwner
{
    public abstract Palette getPalette();

    public void resolveColor(RGBColor color)
    {
        int index = color.getIndex();
        Palette palette = getPalette();
        if (palette != null && Palette.isPaletteIndex(index))
            color.setRGB(palette.getColor(index));
    }
}
