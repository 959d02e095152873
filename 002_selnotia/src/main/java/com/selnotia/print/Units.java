package com.selnotia.print;

import com.selnotia.draw.Resolution;
import com.selnotia.view.PrintDevice;

/**
 * Turns lengths in inches, as page setups give them, into pixels of a device at its resolution.
 */
public final class Units {
    private Units() {
    }

    public static int toPixels(PrintDevice device, double inches) {
        return toPixelsX(device, inches);
    }

    public static int toPixelsX(PrintDevice device, double inches) {
        return (int) Math.round(inches * Resolution.of(device).getDpiX());
    }

    public static int toPixelsY(PrintDevice device, double inches) {
        return (int) Math.round(inches * Resolution.of(device).getDpiY());
    }

    /** A top or bottom margin in inches, in pixels of the device. */
    public static int marginToPixels(PrintDevice device, double inches) {
        return toPixelsY(device, inches);
    }
}
