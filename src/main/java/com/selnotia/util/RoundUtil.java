package com.selnotia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds a number to a number of decimal places by one of the rounding modes of BigDecimal (0 up,
 * 1 down, 2 ceiling, 3 floor, 4 half up, 5 half down, 6 half even).
 */
public final class RoundUtil {

    private RoundUtil() {
    }

    public static double round(double value, int places, int mode) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.valueOf(mode)).doubleValue();
    }
}
