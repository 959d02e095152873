package com.selnotia.sheet;

/**
 * A range of cells of a sheet as the public Sheet interface gives it: its rectangle, and the
 * guarded view of the sheet's range through which its cells are read and changed.
 */
public class RangeImpl extends com.selnotia.biff.CellRange {

	private final SheetModel sheet;
	private final CellView view;

	public RangeImpl(SheetModel sheet, int row1, int col1, int row2, int col2, CellView view) {
		super(row1, col1, row2, col2);
		this.sheet = sheet;
		this.view = view;
	}

	public SheetModel getSheet() {
		return sheet;
	}

	/** The view of the range that checks locks and protection before each change. */
	public CellView getView() {
		return view;
	}
}
