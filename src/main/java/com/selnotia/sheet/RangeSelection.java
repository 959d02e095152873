package com.selnotia.sheet;

/**
 * The selection of a sheet view as the mouse tools and the range formats change and read it: its
 * areas, its active cell and anchor, and the characters selected while the active cell is edited.
 * It is a calculation view over the selected sheets and ranges, as the engine's actions take one.
 */
public abstract class RangeSelection extends SheetCalc {
	/** The sheet view whose selection this is. */
	public final DrawingContainer owner;
	/** The characters of the active cell's text selected while it is edited (or by selectText), selEnd included. */
	public int selStart, selEnd;
	/** The sheet of the cell whose characters selectText selected with no edit open; null when none is. */
	com.selnotia.Sheet textSheet;
	private int textRow, textCol;

	protected RangeSelection(DrawingContainer owner) {
		super(owner.getCalcSource());
		this.owner = owner;
	}

	/** The range of the index, on the sheet shown. */
	@Override
	public abstract CellRange getRange(int index);

	/** Some range is whole rows (all the columns). */
	public boolean hasWholeRows() {
		for (int i = 0; i < getRangeCount(); i++)
			if (getRange(i).isEntireRows())
				return true;
		return false;
	}

	/** Some range is whole columns (all the rows). */
	public boolean hasWholeColumns() {
		for (int i = 0; i < getRangeCount(); i++)
			if (getRange(i).isEntireCols())
				return true;
		return false;
	}

	/** Some range is the whole sheet. */
	public boolean isWholeSheet() {
		for (int i = 0; i < getRangeCount(); i++)
			if (getRange(i).isEntireRows() && getRange(i).isEntireCols())
				return true;
		return false;
	}

	public abstract int getActiveRow();

	public abstract int getActiveCol();

	/** The active cell, as the tools read it. */
	public final CellPoint activeCell = new CellPoint() {
		@Override
		public int getRow() {
			return getActiveRow();
		}

		@Override
		public int getCol() {
			return getActiveCol();
		}
	};

	/** True while the active cell of sheet is edited in this view, or has characters selected by selectText. */
	public boolean isEditing(com.selnotia.Sheet sheet) {
		CellEditor editor = owner.getCellEditor();
		boolean textSelected = textSheet == sheet && textRow == getActiveRow() && textCol == getActiveCol();
		return (textSelected || editor != null && editor.isEditing()) && owner.getSheet() == sheet;
	}

	/**
	 * Selects the characters start to end (end left out) of the active cell's text, as an edit selects them, for the
	 * range formats to read and change their fonts; it holds while the cell stays active and no range is selected.
	 */
	public void selectText(int start, int end) {
		selStart = start;
		selEnd = end - 1;
		textSheet = owner.getSheet();
		textRow = getActiveRow();
		textCol = getActiveCol();
	}

	/** 0 while cells are selected; 1 while objects are. */
	public int getMode() {
		return owner.getSelectionModel().isCellSelection() ? 0 : 1;
	}

	public abstract RangeArea getArea(int i);

	/** The number of the selection's ranges. */
	public int getCount() {
		return getRangeCount();
	}

	/** Selects the whole sheet, all rows or all columns of the selected ranges (on), as the headers' corner and strips do. */
	public abstract void selectSheet(boolean on);

	public abstract void selectRows(boolean on);

	public abstract void selectColumns(boolean on);

	/** Adds the cell as a new range and makes it active. */
	public abstract void addRange(int row, int col);

	/** Replaces the last range. */
	public abstract void setLast(CellRect range);

	/** Extends the last range from the anchor to the cell. */
	public abstract void extendTo(int row, int col, CellPosition anchor);

	/** The cell the last range is extended from. */
	public abstract CellPosition getAnchor();
}
