package com.selnotia.biff;

import java.util.ArrayList;

/**
 * The colours of a colour scale condition: two points (lowest and highest value) or three (with
 * the middle), from red through yellow to green unless set otherwise.
 */
public class ColorScale {
	private static final int LOW = 0xFFF8696B, MIDDLE = 0xFFFFEB84, HIGH = 0xFF63BE7B;

	private final ArrayList<ColorScalePoint> points = new ArrayList<ColorScalePoint>();
	private boolean changed;

	public ColorScale() {
		setScaleType((short) 2);
	}

	/** Gives the scale 2 or 3 points, with the default colours. */
	public void setScaleType(short count) {
		points.clear();
		points.add(new ColorScalePoint((short) 0, 0, LOW));
		if (count >= 3)
			points.add(new ColorScalePoint((short) 2, 50, MIDDLE));
		points.add(new ColorScalePoint((short) 1, 0, HIGH));
		changed = false;
	}

	public short getScaleType() {
		return (short) points.size();
	}

	/** The points, lowest first (ColorScalePoint); changing their colours marks the scale set. */
	public ArrayList getPoints() {
		changed = true;
		return points;
	}

	/** The scale still has its default points and colours. */
	public boolean isDefault() {
		if (!changed)
			return true;
		int n = points.size();
		return points.get(0).getColor() == LOW && points.get(n - 1).getColor() == HIGH
				&& (n < 3 || points.get(1).getColor() == MIDDLE);
	}

	/** The colour of the highest point, 0xAARRGGBB. */
	public int getColor() {
		return points.get(points.size() - 1).getColor();
	}
}
