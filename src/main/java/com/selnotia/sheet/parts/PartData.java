package com.selnotia.sheet.parts;

/**
 * A part of a workbook package as a reader holds it while reading it: its name and content type,
 * and its bytes once they are read.
 */
public class PartData {
	private final String name;
	private final String contentType;
	private byte[] data;

	public PartData(String name, String contentType) {
		this.name = name;
		this.contentType = contentType;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
