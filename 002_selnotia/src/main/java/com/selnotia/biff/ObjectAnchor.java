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
}
