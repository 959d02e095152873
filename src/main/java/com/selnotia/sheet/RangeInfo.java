package com.selnotia.sheet;

/** The cells a reference stands for: a rectangle of a sheet. */
public class RangeInfo extends CellRect implements RangeRef {
	public SheetModel sheet;

	public RangeInfo() {
	}

	public RangeInfo(SheetModel sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
		super(firstRow, firstCol, lastRow, lastCol);
		this.sheet = sheet;
	}

	@Override
	public SheetModel getSheet() {
		return sheet;
	}
}
