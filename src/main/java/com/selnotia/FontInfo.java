package com.selnotia;

import com.selnotia.draw.GraphicsContext;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Frame;

/**
 * The canvas that pages are printed on (see SheetPrinter), over the printer's Graphics; it also
 * tells the metrics of its current font, at the printer's resolution.
 */
public class FontInfo extends ImageCanvas {
    /** The resolution of the screen that component is shown on, in dots per inch. */
    public static int getScreenResolution(Component component) {
        return component.getToolkit().getScreenResolution();
    }

    public static int getScreenDpi(Frame frame) {
        return frame.getToolkit().getScreenResolution();
    }

    /** The metrics of the current font of this canvas. */
    public FontMetrics getMetrics() {
        return metrics(getFont());
    }

    /** Gives the text of g the current font of this canvas. */
    public void applyTo(GraphicsContext g, int begin, int length) {
        if (getFont() != null)
            g.copyFrom(getFont());
    }
}
