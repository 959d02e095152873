package com.selnotia.formula;

import com.selnotia.core.CellValue;

/**
 * The values of a literal as a reader fills them in (cells, row by row): a literal array whose
 * cells are its values.
 */
public class ValueGrid extends com.selnotia.util.LiteralArray {

	/** The values as the reader sets them: the same array as values. */
	public CellValue[][] cells = values;

	@Override
	public void setSize(int rows, int cols) {
		super.setSize(rows, cols);
		cells = values;
	}
}
