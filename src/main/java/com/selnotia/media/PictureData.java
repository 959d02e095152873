package com.selnotia.media;

/**
 * The image of a picture as a package part holds it: its bytes, and the kind of image they are.
 */
public class PictureData {
	private final byte[] bytes;

	public PictureData(com.selnotia.picture.PictureObj picture) {
		byte[] data = picture.getData();
		this.bytes = data != null ? data : new byte[0];
	}

	/** The bytes of the image part. */
	public byte[] toBytes() {
		return bytes;
	}

	/**
	 * The kind of the image by its first bytes, in the numbering of the drawing writer's
	 * registerImage: 5 JPEG, 2 EMF, 3 WMF, -1 GIF, 7 BMP, 6 PNG (and anything else).
	 */
	public int getType() {
		if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8)
			return 5;
		if (bytes.length >= 4 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F')
			return -1;
		if (bytes.length >= 2 && bytes[0] == 'B' && bytes[1] == 'M')
			return 7;
		if (bytes.length >= 4 && bytes[0] == 1 && bytes[1] == 0 && bytes[2] == 0 && bytes[3] == 0)
			return 2;
		if (bytes.length >= 4 && (bytes[0] & 0xFF) == 0xD7 && (bytes[1] & 0xFF) == 0xCD)
			return 3;
		return 6;
	}

	/** The index (from 0) of a column or row a position gives from 1. */
	public static int toIndex(int position) {
		return position - 1;
	}
}
