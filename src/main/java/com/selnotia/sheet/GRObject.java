package com.selnotia.sheet;

/**
 * A graphic object placed on a sheet, as its handle gives it: the shape, and the image of a
 * picture.
 */
public interface GRObject {

	com.selnotia.shape.Shape getShape();

	/** The image the picture shows (the bytes of an image file). */
	void setImage(byte[] data);
}
