package com.selnotia.core;

/**
 * A style a command gives the formats of a range of cells: a number format (NumberFormat is one).
 */
public interface ShapeStyle {

	/** The kind of values the style shows (the category of a number format). */
	int getType();
}
