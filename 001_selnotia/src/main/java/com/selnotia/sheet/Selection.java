package com.selnotia.sheet;

import com.selnotia.util.CopyInfo;

/**
 * The selection of a pane of a sheet view as the engine and the editors read it: its ranges (the
 * areas), the active cell, and whether objects rather than cells are selected.
 */
public class Selection extends com.selnotia.biff.Selection {

	public Selection(SheetView view) {
		super(view);
	}

	protected Selection(Selection source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	public int getRangeCount() {
		return getSelectionCount();
	}

	public CellRect getRange(int index) {
		return new CellRect(rangeAt(index));
	}

	/** The selected ranges, in selection order. */
	public RangeRect.RangeList getRanges() {
		RangeRect.RangeList list = new RangeRect.RangeList();
		for (int i = 0; i < getSelectionCount(); i++)
			list.add(rangeAt(i));
		return list;
	}

	public int getAreaCount() {
		return getSelectionCount();
	}

	public CellArea getArea(int index) {
		return new CellArea(rangeAt(index));
	}

	/** Selects one range with the active cell and the anchor given. */
	public void select(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow, int anchorCol) {
		setSelection(row1, col1, row2, col2, activeRow, activeCol, anchorRow, anchorCol);
	}

	/** The selection is shown anew. */
	public void invalidate() {
		markDirty();
	}

	/** True when objects of the sheet are selected rather than cells. */
	public boolean hasSelection() {
		return hasSelectedShapes();
	}
}
