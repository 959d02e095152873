package com.selnotia.sheet;

/**
 * A range of cells of a sheet of the model: the active range, the range of an array formula or
 * of a name, a range of the selection.
 */
public class CellRange extends com.selnotia.biff.SheetRange implements RangeRef {

	public CellRange(int row1, int col1, int row2, int col2, SheetModel sheet) {
		super(row1, col1, row2, col2, sheet);
	}

	/** The range of one cell. */
	public CellRange(int row, int col, SheetModel sheet) {
		super(row, col, sheet);
	}

	public CellRange(RangeArea2 area, SheetModel sheet) {
		this(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol(), sheet);
	}

	@Override
	public SheetModel getSheet() {
		return (SheetModel) super.getSheet();
	}
}
