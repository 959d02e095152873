package com.selnotia.shape;

import com.selnotia.biff.CopyContext;
import com.selnotia.graphics.Palette;
import com.selnotia.util.Constraint;

/**
 * How the parts of a shape are taken over in a copy, and how lengths convert between what is
 * stored (twips) and what is shown (pixels at 96 dots per inch).
 */
public final class Copier
{
    private static final int SCREEN_DPI = 96;

    private Copier()
    {
    }

    /**
     * A part shared between shapes: the object that stands for it in the copy's target, or the
     * part itself.
     */
    public static Object copyShared(Object source, CopyContext context)
    {
        if (source == null || context == null)
            return source;
        Object mapped = context.getReferenceMapper().getMapped(source);
        return mapped != null ? mapped : source;
    }

    /**
     * A part owned by the shape: a new copy of it.
     */
    public static Object copyOf(Object source, CopyContext context)
    {
        if (source instanceof Constraint)
            return ((Constraint) source).clone(context);
        return source;
    }

    /**
     * A value of the shape: copied once per copy operation.
     */
    public static Object copyValue(Object source, CopyContext context)
    {
        if (context == null)
            return copyOf(source, null);
        return context.getValueMapper().copyValue(source, null, null);
    }

    /**
     * Stored twips as shown pixels; a value of 0 or less gives dflt.
     */
    public static int toDisplay(Palette settings, int twips, int dflt)
    {
        if (twips <= 0)
            return dflt;
        return (int) Math.round(twips * (double) SCREEN_DPI / 1440.0);
    }

    public static int toStored(Palette settings, int pixels)
    {
        return (int) Math.round(pixels * 1440.0 / SCREEN_DPI);
    }
}
