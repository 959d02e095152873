package com.selnotia.drawing;

/**
 * The shapes of a sheet as a listener of the book walks them: its forms, each a shape (see
 * shape.ShapeSheet).
 */
public interface ShapeView {
	com.selnotia.shape.ShapeSheet.Forms getForms();
}
