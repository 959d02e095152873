package com.selnotia.picture;

import com.selnotia.graphics.Palette;

/**
 * Something that has a palette its color references are resolved in.
 */
public interface PaletteOwner
{
    Palette getPalette();
}
