package com.selnotia.sheet;

/**
 * The cursor of a selection: its active cell, which the tools move.
 */
public class CursorInfo extends CellCursor {
	private final RangeSelection selection;
	private final CellPoint cell = new CellPoint();

	CursorInfo(RangeSelection selection) {
		super(selection);
		this.selection = selection;
	}

	/** A cell the tools may move, starting at the active cell. */
	public CellPoint getCell() {
		cell.setPosition(getRow(), getCol());
		return cell;
	}

	public int getRow() {
		return selection.getActiveRow();
	}

	public int getCol() {
		return selection.getActiveCol();
	}
}
