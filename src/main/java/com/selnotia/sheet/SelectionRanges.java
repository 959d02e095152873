package com.selnotia.sheet;

/**
 * The ranges of a sheet view's selection as a range list, as the mouse tools walk and change them:
 * the list reads the selection as it is, and its moves go to the selection.
 */
public class SelectionRanges extends RangeList {
	private final Selection selection;
	/** The cell the mouse tools move while they extend the selection. */
	public final CursorInfo cursor;

	SelectionRanges(Selection selection) {
		this.selection = selection;
		this.cursor = selection.cursor;
	}

	@Override
	public int size() {
		return selection.size();
	}

	@Override
	public int getCount() {
		return size();
	}

	@Override
	public CellRect get(int i) {
		return selection.get(i);
	}

	@Override
	public CellRect getRange(int i) {
		return get(i);
	}

	/** The ranges the mouse may act on: all of them, or only the active one in a single pane view. */
	public RangeList filter(SheetOptions options) {
		return selection.filter(options);
	}

	public boolean isMovable() {
		return selection.isMovable();
	}

	public void setRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int rangeIndex, int cellIndex) {
		selection.setRange(row1, col1, row2, col2, activeRow, activeCol, rangeIndex, cellIndex);
	}

	public int getActiveRow() {
		return selection.getActiveRow();
	}

	public int getActiveCol() {
		return selection.getActiveCol();
	}

	public int getActiveRangeIndex() {
		return selection.getActiveRangeIndex();
	}

	public int getActiveCellIndex() {
		return selection.getActiveCellIndex();
	}

	/** Puts the range of the index into out. */
	public void copyTo(int index, CellRect out) {
		CellRect r = get(index);
		out.set(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
	}

	/** The selection becomes the one range, its first cell active. */
	public void setBounds(int row1, int col1, int row2, int col2) {
		selection.select(row1, col1, row2, col2, row1, col1, row1, col1);
	}
}
