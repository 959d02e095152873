package com.selnotia.math;

/**
 * Int helpers for layout.
 */
public final class IntMath
{
    private IntMath()
    {
    }

    public static int max(int a, int b)
    {
        return a > b ? a : b;
    }

    public static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    /**
     * The value, or 0 for a negative one.
     */
    public static int clamp(int value)
    {
        return value < 0 ? 0 : value;
    }
}
