package com.selnotia.output;

/**
 * Converts lengths between the units that files and devices measure in.
 */
public final class UnitConverter {
    public static final int INCH = 0;
    public static final int CENTIMETER = 1;
    public static final int POINT = 2;
    public static final int TWIP = 3;
    /** A screen pixel, at 96 to the inch. */
    public static final int PIXEL = 4;
    /** An English metric unit, as drawing markup measures in. */
    public static final int EMU = 5;

    private static final double[] PER_INCH = { 1.0, 2.54, 72.0, 1440.0, 96.0, 914400.0 };

    private UnitConverter() {
    }

    /** value, given in the unit from, in the unit to. */
    public static float convert(float value, int from, int to) {
        return (float) (value * PER_INCH[to] / PER_INCH[from]);
    }
}
