package com.selnotia.chart;

import com.selnotia.biff.CopyContext;
import com.selnotia.model.Mappable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * Defaults of chart series by their index, the ranges chart settings are checked against, and
 * how chart parts are taken over in a copy.
 */
final class Util
{
    /** Palette slots of the automatic line colors of series, from the first series on. */
    private static final int FIRST_LINE_COLOR = 32;
    /** Palette slots of the automatic fill colors of series. */
    private static final int FIRST_FILL_COLOR = 24;
    private static final int AUTO_COLORS = 8;

    private Util()
    {
    }

    /**
     * The marker symbol of a series by default, cycling through the nine symbols from square.
     */
    static short defaultMarkerStyle(int series)
    {
        return (short) (1 + Math.abs(series) % 9);
    }

    /**
     * The palette slot of a series' automatic line color.
     */
    static int defaultLineColor(int series)
    {
        return FIRST_LINE_COLOR + Math.abs(series) % AUTO_COLORS;
    }

    static int defaultFillColor(int series)
    {
        return FIRST_FILL_COLOR + Math.abs(series) % AUTO_COLORS;
    }

    /**
     * The size of markers by default, in points.
     */
    static short defaultMarkerSize()
    {
        return 5;
    }

    static boolean isValidMarkerSize(int size)
    {
        return size >= 2 && size <= 72;
    }

    /**
     * Selection kinds run from 0 (nothing) to 22.
     */
    static boolean isValidType(short kind)
    {
        return kind >= 0 && kind <= 22;
    }

    /**
     * The hit code of the handle region at index: regions are numbered from 1.
     */
    static short toIndex(short region)
    {
        return (short) (region + 1);
    }

    /**
     * A date axis unit (0 days, 1 months, 2 years) and a positive count of it.
     */
    static boolean isValidUnit(int unit, int count)
    {
        return unit >= 0 && unit <= 2 && count > 0;
    }

    static boolean isValidSize(int size)
    {
        return size >= 0 && size <= 32767;
    }

    static boolean isValidY(int y)
    {
        return y >= 0;
    }

    static boolean isValidBuiltIn(short builtIn)
    {
        return builtIn >= 0 && builtIn <= 255;
    }

    static boolean isValidFormat(int format)
    {
        return format >= 0;
    }

    static boolean isValidKind(short kind)
    {
        return kind >= 0 && kind <= 13;
    }

    static boolean isValidOutlineLength(int length)
    {
        return length >= 0 && length <= 255;
    }

    static boolean isValidOutlineLevel(int level)
    {
        return level >= 0 && level <= 7;
    }

    static boolean isValidWidth(int width)
    {
        return width >= 0 && width <= 65535;
    }

    /**
     * The object that stands for a shared part in the copy's target, or the part itself.
     */
    static Object copyReference(Copyable part, CopyInfo copyInfo)
    {
        return mapped(part, copyInfo);
    }

    static Object resolveCopy(Mappable part, CopyInfo copyInfo)
    {
        return mapped(part, copyInfo);
    }

    private static Object mapped(Object part, CopyInfo copyInfo)
    {
        if (part != null && copyInfo instanceof CopyContext)
        {
            Object target = ((CopyContext) copyInfo).getReferenceMapper().getMapped(part);
            if (target != null)
                return target;
        }
        return part;
    }

    /**
     * A value of a part: a copy of it.
     */
    static Object copyValue(Object value, CopyInfo copyInfo)
    {
        return value instanceof Constraint ? ((Constraint) value).clone(copyInfo) : value;
    }
}
