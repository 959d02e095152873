package com.selnotia;

import com.selnotia.graphics.Canvas;

import java.awt.Toolkit;

/**
 * The canvas a view paints on the screen with (pooled by GraphicsHelper), and the scale that
 * chart images are made at: the screen's resolution against the 96 dots per inch that chart sizes
 * are given in.
 */
public class ChartScaleHelper extends Canvas {
    private static final int BASE_DPI = 96;

    /** The size in pixels of 100 percent for a chart image of the renderer. */
    public static int computeScale(ChartImageRenderer chart) {
        return getScalePercent(chart);
    }

    /** The screen resolution as a percentage of 96 dpi, at least 100. */
    public static int getScalePercent(ChartImageRenderer renderer) {
        int dpi;
        try {
            dpi = renderer.getToolkit().getScreenResolution();
        } catch (Throwable e) {
            try {
                dpi = Toolkit.getDefaultToolkit().getScreenResolution();
            } catch (Throwable e2) {
                dpi = BASE_DPI;
            }
        }
        return Math.max(100, dpi * 100 / BASE_DPI);
    }
}
