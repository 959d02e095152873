package com.selnotia.sheet;

/**
 * The selection of a sheet view as the editors of selected sheets read it: which sheets it spans,
 * and its cursor.
 */
public abstract class SelectionState extends RangeSelection {

	protected SelectionState(DrawingContainer owner) {
		super(owner);
	}

	/** A flag for each sheet of the book: selected in the view or not. */
	public boolean[] getSelectedFlags() {
		return owner.getSheetSelection().getFlags();
	}

	/** The book whose sheets the selection spans. */
	public BookHandle getSheetList() {
		return owner.getWorkbook();
	}

	public abstract CursorInfo getCursor();

	/** True when the sheet at index is one of the sheets the selection spans. */
	public boolean isSelected(int sheet) {
		return owner.getSheetSelection().isSelected(sheet);
	}
}
