package com.selnotia.format;

/**
 * The outline of a text box: its weight in points, its color and dash style; no line when it
 * has no color.
 */
public class LineProperties {

	/** EMUs in a point. */
	private static final int EMU_PER_POINT = 12700;

	private int weight;
	private ColorRecord color;
	private int dashStyle;

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/** The width in EMUs. */
	public int getWidth() {
		return weight * EMU_PER_POINT;
	}

	public ColorRecord getColor() {
		return color;
	}

	public void setColor(ColorRecord color) {
		this.color = color;
	}

	public boolean isNone() {
		return color == null;
	}

	public int getDashStyle() {
		return dashStyle;
	}
}
