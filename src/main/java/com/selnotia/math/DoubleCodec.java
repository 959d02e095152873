package com.selnotia.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Small numeric helpers of the engine: the larger of two indexes, the order of two doubles, rounding
 * to decimals and the sine of an angle in degrees.
 */
public final class DoubleCodec {

    private DoubleCodec() {
    }

    public static int max(int a, int b) {
        return a >= b ? a : b;
    }

    /**
     * -1, 0 or 1 as a is below, equal to or above b, as the formulas compare two numbers: to 15
     * significant digits, so 0.1+0.2 equals 0.3; 0.0 and -0.0 are equal.
     */
    public static int compare(double a, double b) {
        if (Math.abs(a - b) <= Math.max(Math.abs(a), Math.abs(b)) * 1e-15) {
            return 0;
        }
        return a < b ? -1 : a > b ? 1 : 0;
    }

    /** Rounds half away from zero to the given number of decimals; negative digits round to tens. */
    public static double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /** The sine of an angle given in degrees, exact at the multiples of 90. */
    public static double sinDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d % 90.0 == 0.0) {
            int quarter = (int) (d / 90.0);
            return quarter == 1 || quarter == -3 ? 1.0 : quarter == 3 || quarter == -1 ? -1.0 : 0.0;
        }
        return Math.sin(Math.toRadians(d));
    }

    /**
     * True when (px, py) lies within 3 units of the segment from (x1, y1) to (x2, y2).
     */
    public static boolean isNearSegment(int x1, int y1, int x2, int y2, int px, int py) {
        return java.awt.geom.Line2D.ptSegDist(x1, y1, x2, y2, px, py) <= 3;
    }

    /**
     * value kept within min and max.
     */
    public static double clamp(double min, double value, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
