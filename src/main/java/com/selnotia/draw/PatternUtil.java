package com.selnotia.draw;

/**
 * Codes of cell fill patterns, as in an XLS XF record: 0 none, 1 solid, 2 to 18 hatchings.
 */
public final class PatternUtil
{
    private PatternUtil()
    {
    }

    public static boolean isSolidPattern(byte pattern)
    {
        return pattern == 1;
    }
}
