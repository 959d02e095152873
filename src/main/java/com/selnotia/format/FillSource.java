package com.selnotia.format;

/**
 * The kind of a shape's fill: solid, a pattern of two colors, or none.
 */
public interface FillSource {

	boolean isSolid();

	boolean isPattern();

	boolean isNone();
}
