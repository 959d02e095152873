package com.selnotia.sheet;

/**
 * A kind of drawn shape a drawing builder makes a shape of (an auto shape type).
 */
public interface ShapeRef {

	/** The shape type, as the drawing records number it. */
	short getType();
}
