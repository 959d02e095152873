package com.selnotia.sheet;

/**
 * How the parts of a binary workbook package (XLSB) are written: in the form older readers take
 * (compatible) or not.
 */
public class WriterSettings {
	private boolean compatible;

	public boolean isCompatible() {
		return compatible;
	}

	public void setCompatible(boolean compatible) {
		this.compatible = compatible;
	}
}
