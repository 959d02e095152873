package com.selnotia.print;

import com.selnotia.draw.Resolution;
import com.selnotia.view.PrintDevice;

/**
 * Turns lengths into pixels of a device at its resolution: in inches, as page setups give them
 * (toPixels, marginToPixels), or in points, as a print job's page and margins are (toPixelsX, toPixelsY).
 */
public final class Units {
    private Units() {
    }

    public static int toPixels(PrintDevice device, double inches) {
        return toPixelsX(device, inches * 72);
    }

    public static int toPixelsX(PrintDevice device, double points) {
        return (int) Math.round(points * Resolution.of(device).getDpiX() / 72);
    }

    public static int toPixelsY(PrintDevice device, double points) {
        return (int) Math.round(points * Resolution.of(device).getDpiY() / 72);
    }

    /** A top or bottom margin in inches, in pixels of the device. */
    public static int marginToPixels(PrintDevice device, double inches) {
        return toPixelsY(device, inches * 72);
    }
}
