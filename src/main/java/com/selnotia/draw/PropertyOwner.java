package com.selnotia.draw;

/**
 * What a property set's colors are resolved through: the owner's palette.
 */
public interface PropertyOwner
{
    /**
     * Gives a color that names a palette index the RGB of that entry.
     */
    void resolveColor(RGBColor color);
}
