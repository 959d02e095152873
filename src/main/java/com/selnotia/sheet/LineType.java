package com.selnotia.sheet;

/**
 * Rows or columns: the lines of a sheet an operation works along.
 */
public enum LineType {
	ROW, COLUMN;

	/** The other kind of line. */
	public LineType other() {
		return this == ROW ? COLUMN : ROW;
	}
}
