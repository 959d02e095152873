package com.selnotia.sheet;

/**
 * A widget of a sheet view that paints itself into an area of a canvas.
 */
public interface Paintable {

	void paint(com.selnotia.graphics.Canvas canvas, int x, int y, int w, int h);
}
