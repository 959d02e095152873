package com.selnotia.shape;

/**
 * The size a drawing takes on its sheet, width and height in points, as a drawing handed to a sheet
 * comes with it.
 */
public class ShapeExtent {

	public double width;
	public double height;

	public ShapeExtent() {
	}

	public ShapeExtent(double width, double height) {
		this.width = width;
		this.height = height;
	}
}
