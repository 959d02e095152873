package com.selnotia.sheet;

/**
 * A merged area a range format makes: the range becomes one cell of the sheet once it is
 * inserted.
 */
public class MergeRecord extends MergedRange {

	public MergeRecord(SheetModel sheet, int row1, int col1, int row2, int col2) {
		super(sheet, row1, col1, row2, col2);
	}

	/** Puts the area in the sheet's index of merged areas; with render, its rows are laid out again. */
	public void insert(SheetModel sheet, boolean render) {
		sheet.mergeIndex.add(this);
		if (render)
			sheet.setRangeFlags(getFirstRow(), getLastRow(), false, false);
	}
}
