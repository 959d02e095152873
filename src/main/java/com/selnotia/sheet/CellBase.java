package com.selnotia.sheet;

/**
 * A handler of the cell editor over the active cell of the sheet view: the cell it acts on, its
 * text, and the edit of it that it ends.
 */
public abstract class CellBase extends BookHolder {
	private short type;

	protected CellBase(CellEditor editor, short type, boolean tracking) {
		super(editor, type, tracking);
		this.type = type;
	}

	public short getType() {
		return type;
	}

	public void setType(short type) {
		this.type = type;
	}

	/** The phase of the current press: 1 pressed, 2 dragging, 3 released, 0 none. */
	public int getState() {
		return getPhase();
	}

	public int getRow() {
		return getOwner().getActiveRow();
	}

	public int getCol() {
		return getOwner().getActiveCol();
	}

	/** The handler takes a press on the active cell it acts on; a press on another cell is left to the tools that select. */
	@Override
	public boolean hitTest() {
		int pane = getOwner().getCellIndexAt(getX(), getY());
		CellPosition at = new CellPosition(-1, -1);
		if (pane >= 0)
			getOwner().getBlock(pane, 127).locate(getX(), getY(), at, false, false);
		return pane >= 0 && at.getRow() == getRow() && at.getCol() == getCol();
	}

	/** True when the cell is locked on its protected sheet. */
	public boolean isLocked() {
		return editor.isCellProtected();
	}

	/** True while the sheet view lays itself out or paints. */
	public boolean isBusy() {
		return DrawingContainer.isBusy();
	}

	/** Shows the cell anew; true when the view shows it. */
	public boolean refresh() {
		DrawingContainer owner = getOwner();
		owner.repaintRange(getRow(), getCol(), getRow(), getCol(), false, false);
		return owner.hasCellAt(getRow(), getCol());
	}

	/** True when the cell may be edited through this handler. */
	public boolean canEdit() {
		return false;
	}

	/** Ends the edit of the cell, keeping what was typed; true when no edit is left open. */
	public boolean finishEdit() {
		return editor.endEdit(true, false);
	}

	/** The text the cell holds. */
	public String getText() {
		try {
			return getOwner().getSheet().getFormula(getRow(), getCol());
		} catch (com.selnotia.core.BookException e) {
			return getOwner().getDisplayText();
		}
	}
}
