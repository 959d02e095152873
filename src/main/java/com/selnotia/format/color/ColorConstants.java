package com.selnotia.format.color;

/**
 * The names of the changes a DrawingML color element may carry (its child elements), as a
 * ColorResolver reports their values: in thousandths of a percent (100000 is 100%).
 */
public interface ColorConstants {
	/** Opacity: 100000 opaque, 0 fully transparent. */
	String ALPHA = "alpha";
	String LUM_MOD = "lumMod";
	String LUM_OFF = "lumOff";
	String TINT = "tint";
	String SHADE = "shade";
	String SAT_MOD = "satMod";
}
