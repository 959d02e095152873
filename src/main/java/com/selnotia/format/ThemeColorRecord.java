package com.selnotia.format;

/**
 * A color of the book's theme: the theme color index and the tint applied to it, with the color it
 * resolves to.
 */
public class ThemeColorRecord extends ColorRecord {

	private final int themeIndex;
	private final double tint;

	public ThemeColorRecord(ColorRecord color, int themeIndex, double tint) {
		super(color);
		this.themeIndex = themeIndex;
		this.tint = tint;
	}

	public int getThemeIndex() {
		return themeIndex;
	}

	public double getTint() {
		return tint;
	}
}
