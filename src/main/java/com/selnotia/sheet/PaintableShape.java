package com.selnotia.sheet;

/**
 * A shape that paints itself in a sheet object's view (WorkSheetView.paintShape).
 */
public interface PaintableShape {

	void paint(com.selnotia.graphics.Canvas canvas, com.selnotia.graphics.RenderContext context);
}
