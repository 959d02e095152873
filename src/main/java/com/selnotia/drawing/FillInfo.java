package com.selnotia.drawing;

import com.selnotia.format.FillSource;

/**
 * The fill of a shape as its writer takes it: its kind (solid, a pattern or none) and its
 * foreground and background colors, as palette indexes.
 */
public class FillInfo {
	private FillSource fillType;
	private int foreground;
	private int background;

	/**
	 * A fill of the foreground color: solid for pattern 0 or 1, a pattern of the foreground over
	 * white for 2 to 18; a negative color gives no fill.
	 */
	public void setFill(int color, int pattern) {
		foreground = color;
		background = 9;
		if (color < 0)
			fillType = new com.selnotia.shape.IndexedColorSource(0);
		else if (pattern <= 1)
			fillType = new com.selnotia.shape.IndexedColorSource(1);
		else
			fillType = new com.selnotia.format.PatternFillSource(pattern);
	}

	/** No fill was given. */
	public boolean isEmpty() {
		return fillType == null;
	}

	public FillSource getFillType() {
		return fillType;
	}

	public int getForeground() {
		return foreground;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int color) {
		background = color;
	}
}
