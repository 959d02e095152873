package com.selnotia.model;

/**
 * The size of a drawing object in EMUs (its cx and cy), as a drawing part gives it.
 */
public class Extent {
	public long cx;
	public long cy;
}
