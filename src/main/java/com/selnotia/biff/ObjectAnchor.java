package com.selnotia.biff;

/**
 * Where a drawn object lies on its sheet: its left and right edges as columns and its top and
 * bottom edges as rows (a fraction lies within the cell), as the object's bounds keep them (x the
 * left, y the top, width the right and height the bottom edge).
 */
public class ObjectAnchor {
	private final double x1, x2, y1, y2;

	/** The corners: left x1, right x2, top y1, bottom y2. */
	public ObjectAnchor(double x1, double x2, double y1, double y2) {
		this.x1 = x1;
		this.x2 = x2;
		this.y1 = y1;
		this.y2 = y2;
	}

	public double getX() {
		return x1;
	}

	public double getWidth() {
		return x2 - x1;
	}

	public double getY() {
		return y1;
	}

	public double getHeight() {
		return y2 - y1;
	}

	/** The left edge, as the shape handles name it. */
	public double getX1() {
		return x1;
	}

	public double getX2() {
		return x2;
	}

	public double getY1() {
		return y1;
	}

	public double getY2() {
		return y2;
	}

	public double getLeft() {
		return x1;
	}

	public double getTop() {
		return y1;
	}

	public double getRight() {
		return x2;
	}

	public double getBottom() {
		return y2;
	}
}
