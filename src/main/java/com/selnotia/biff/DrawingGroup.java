package com.selnotia.biff;

/**
 * The drawing data of a future record (FRT 2150) of a book or a sheet, as a file holds it: kept
 * as it was read, and written back as it is.
 */
public class DrawingGroup {
	private final byte[] data;

	public DrawingGroup(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	public boolean isEmpty() {
		return data == null || data.length == 0;
	}
}
