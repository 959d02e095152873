package com.selnotia.biff;

/**
 * A range of cells as a sheet holds it: in selections, merged areas and hyperlinks.
 */
public class CellRange extends CellRange2 {

	public CellRange() {
	}

	public CellRange(int firstRow, int firstCol, int lastRow, int lastCol) {
		super(firstRow, firstCol, lastRow, lastCol);
	}

	public CellRange(CellRange2 source) {
		super(source);
	}
}
