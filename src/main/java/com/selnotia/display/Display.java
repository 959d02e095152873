package com.selnotia.display;

/**
 * The device a view shows a workbook on, when a view offers one: its screen resolution decides
 * the size of a pixel in twips.
 */
public interface Display {

	/** Dots per inch of the device. */
	int getResolution();

	/** The scale of the display against the 96 dots an inch shapes are laid out at. */
	default double getScale() {
		return getResolution() / 96.0;
	}
}
