package com.selnotia.print;

/**
 * Draws the sizing handles of a shape's view at the view's scale.
 */
public interface SizingRenderer {

	/** The scale the handles are drawn at: the display's pixels to a point of the view. */
	void setScale(double scale);
}
