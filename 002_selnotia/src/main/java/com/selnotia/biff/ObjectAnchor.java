package com.selnotia.biff;

/**
 * Where a drawn object lies on its sheet and how big it is, in the units of its anchor.
 */
public class ObjectAnchor {
	private final double x, width, y, height;

	public ObjectAnchor(double x, double width, double y, double height) {
		this.x = x;
		this.width = width;
		this.y = y;
		this.height = height;
	}

	public double getX() {
		return x;
	}

	public double getWidth() {
		return width;
	}

	public double getY() {
		return y;
	}

	public double getHeight() {
		return height;
	}

	/** The left edge, as the shape handles name it. */
	public double getX1() {
		return x;
	}

	/** The right edge. */
	public double getX2() {
		return x + width;
	}

	public double getY1() {
		return y;
	}

	public double getY2() {
		return y + height;
	}

	public double getLeft() {
		return getX1();
	}

	public double getTop() {
		return getY1();
	}

	public double getRight() {
		return getX2();
	}

	public double getBottom() {
		return getY2();
	}
}
