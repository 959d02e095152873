package com.selnotia.biff;

/**
 * Where a picture added to a sheet's picture list is placed: anchored to the cells it lies over,
 * and resized with them unless fixed.
 */
public class ShapeProperties implements com.selnotia.picture.Anchor {
	private boolean fixed;

	public boolean isResizable() {
		return !fixed;
	}

	public void setFixed(boolean fixed) {
		this.fixed = fixed;
	}
}
