package com.selnotia.numeric;

/**
 * Conversions of floating values to whole numbers, as java.lang.Number does them: the fraction is
 * dropped, values past the range give the nearest bound, and NaN gives 0.
 */
public final class NumberUtil {

    private NumberUtil() {
    }

    public static int toInt(double value) {
        return (int) value;
    }

    public static long toLong(double value) {
        return (long) value;
    }
}
