package com.selnotia.util;

import com.selnotia.biff.CellRange2;

/**
 * A range of cells bound to the sheet it lies on.
 */
public class BoundRange extends CellRange2 {

	private final Object sheet;

	public BoundRange(Object sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
		super(firstRow, firstCol, lastRow, lastCol);
		this.sheet = sheet;
	}

	public Object getSheet() {
		return sheet;
	}
}
