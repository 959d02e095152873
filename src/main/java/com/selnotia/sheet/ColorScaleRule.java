package com.selnotia.sheet;

import java.util.ArrayList;

/**
 * The colour scale of a conditional format as the package readers fill it: the points of the
 * condition's colour scale (biff.ColorScale), lowest first, each a threshold with its colour.
 */
public class ColorScaleRule {
	private final com.selnotia.biff.ColorScale scale;

	public ColorScaleRule(com.selnotia.biff.ColorScale scale) {
		this.scale = scale;
	}

	/** The points of the scale (biff.ColorScalePoint), which the caller may replace. */
	public ArrayList getColors() {
		return scale.getPoints();
	}
}
