package com.selnotia.util;

/**
 * A colour of the book's palette as the sheet keeps it (format.ColorRecord): the palette index,
 * and the RGB value when it has one.
 */
public class ColorRecord extends com.selnotia.format.ColorRecord {

	public ColorRecord(int index) {
		super(index);
	}

	public ColorRecord(int rgb, int index) {
		super(rgb, index);
	}
}
