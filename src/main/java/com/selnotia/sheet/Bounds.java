package com.selnotia.sheet;

/**
 * A place on a sheet in points: x and y of the top left corner, width and height; where a new
 * drawn object goes.
 */
public class Bounds implements com.selnotia.biff.DoubleRect {

	public double x;
	public double y;
	public double width;
	public double height;

	public void set(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	/** The empty box makes the place empty; the unit and full boxes the unit square. */
	public void setBounds(Box box) {
		if (box == emptyBounds)
			set(0, 0, 0, 0);
		else
			set(0, 0, 1, 1);
	}

	public void setRect(double x, double y, double width, double height) {
		set(x, y, width, height);
	}
}
