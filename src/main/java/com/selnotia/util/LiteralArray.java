package com.selnotia.util;

import com.selnotia.core.CellValue;

/**
 * Values given in place of a reference (a chart series' numLit or strLit): a block of rows, each
 * a row of values, of which a chart uses the first; getCount is the number of points the literal
 * says it has, which may be more than the values given.
 */
public class LiteralArray {

	/** The values, row by row; a point with no value given is null. */
	public CellValue[][] values = new CellValue[0][0];
	private int count;

	/** Makes room for rows x cols values (values given before are dropped); cols is the count. */
	public void setSize(int rows, int cols) {
		values = newValues(rows, cols);
		count = cols;
	}

	/** The array of rows x cols the values are kept in (a subclass may keep them as its own type). */
	protected CellValue[][] newValues(int rows, int cols) {
		return new CellValue[rows][cols];
	}

	/** The number of points. */
	public int getCount() {
		return count;
	}

	/** The value of point index of the first row, or null. */
	public CellValue get(int index) {
		return values.length > 0 && index >= 0 && index < values[0].length ? values[0][index] : null;
	}
}
