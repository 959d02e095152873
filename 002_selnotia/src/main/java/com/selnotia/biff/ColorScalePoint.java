package com.selnotia.biff;

/**
 * A point of a colour scale: where it lies (0 the lowest value, 1 the highest, 2 the middle, as
 * its type says) and its colour as 0xAARRGGBB.
 */
public class ColorScalePoint {
	/** 0 the lowest value of the cells, 1 the highest, 2 a percentile. */
	public short type;
	/** The percentile of a point of type 2. */
	public double value;
	private int color;

	public ColorScalePoint(short type, double value, int color) {
		this.type = type;
		this.value = value;
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setColor(java.awt.Color color) {
		this.color = color.getRGB();
	}

	public void setColor(int argb) {
		color = argb;
	}
}
