package com.selnotia.biff;

import com.selnotia.Sheet;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * A binding on a range of a sheet's cells that is told of their changes as they happen: the
 * changes of the kinds it accepts (its flags) reach rangeChanged, the deletion of its cells
 * rangeDeleted. As a sheet listener it hears the edits of the cells it lies over.
 */
public abstract class RangeListener extends RangeBinding implements SheetListener {

	/** A notice sent before the cells change. */
	public static final short BEFORE = 0x01;
	/** A notice sent after the cells changed. */
	public static final short AFTER = 0x04;
	/** The cells of the range were deleted. */
	public static final short DELETED = 0x08;

	protected RangeListener(SheetData sheet, int row1, int col1, int row2, int col2, Object helper, int flags) {
		super(sheet, row1, col1, row2, col2, helper, flags);
	}

	/** The listener that stands for this one in the copy the copy operation makes. */
	public abstract SheetListener getListener(CopyInfo copyInfo);

	/** The cells of the range changed. */
	protected abstract void rangeChanged();

	/** The cells of the range were deleted. */
	protected abstract void rangeDeleted();

	/** True for the notices the listener wants: those of a kind its flags have. */
	public boolean accepts(short kind) {
		return hasFlag(kind);
	}

	/** Tells the listener of a change of the given kind, when it accepts it. */
	public void notifyChange(short kind) {
		if (!accepts(kind))
			return;
		if ((kind & DELETED) != 0)
			rangeDeleted();
		else
			rangeChanged();
	}

	/** The cells changed: marked, and told as a change after the fact. */
	@Override
	protected void markChanged() {
		super.markChanged();
		notifyChange(AFTER);
	}

	public int getRow1() {
		return range.getFirstRow();
	}

	public int getCol1() {
		return range.getFirstCol();
	}

	public int getRow2() {
		return range.getLastRow();
	}

	public int getCol2() {
		return range.getLastCol();
	}

	/** Takes the cells of r as the range listened to. */
	public void setRange(CellRange2 r) {
		assign(r);
	}

	/** Sets the listener on the sheet; with notify it is told of a change at once. */
	public void attach(SheetData sheet, boolean notify) {
		setRange(sheet, notify);
	}

	@Override
	public BindingBase resolve(CopyInfo copyInfo) {
		SheetListener l = getListener(copyInfo);
		return l instanceof BindingBase ? (BindingBase) l : this;
	}

	/** An edit of a cell of the range is a change of the range; the edit goes on as it is. */
	public short onEdit(Sheet sheet, int i, int j, short editMode, TextBuffer userEdit, TextBuffer modifiedEdit) {
		if (range.contains(i, j))
			markChanged();
		return editMode;
	}

	/** The listener doesn't stand in the way of edits. */
	public boolean canEdit(Sheet sheet, int i, int j, int w, int h, boolean desired) throws XlsException {
		return desired;
	}

	public boolean canMove(Sheet sheet, int delta, int i, int j, int rows, boolean desired) throws XlsException {
		return desired;
	}

	/** Forgets the changes marked so far. */
	public void clearSelection() {
		clearChanged();
	}

	/** The sheet was modified (or saved): with flag, a change of the range. */
	public void setModified(boolean flag) {
		if (flag)
			markChanged();
		else
			clearChanged();
	}
}
