package com.selnotia;

import com.selnotia.draw.LayoutUtil;

import java.awt.Graphics;

/**
 * A panel that paints itself on a given canvas as well as on the screen (ChartImageRenderer).
 */
public interface Paintable {
    /** Paints at width by height pixels on layout; true when painted. */
    boolean dispatchAt(LayoutUtil layout, int width, int height);

    /** Paints at the panel's own size. */
    boolean dispatch(LayoutUtil layout);

    /** True when the panel paints on the screen through g. */
    boolean canPaint(Graphics g);
}
