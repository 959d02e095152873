package com.selnotia.gif;

import com.selnotia.image.ImageFormat;

/**
 * What kind of image bytes hold, as the picture handles read it: the type codes of ImageFormat.
 */
public final class ImageUtil {
	private ImageUtil() {
	}

	/** The type of the image whose bytes start at offset. */
	public static int getImageType(byte[] data, int offset) {
		return ImageFormat.typeOf(data, offset);
	}
}
