package com.selnotia.sheet;

import java.util.ArrayList;

/**
 * A rectangle bound to a sheet, held in the sheet's range index: a merged area, and the base of
 * the other ranges that follow their cells (array formulas, pivot and list ranges). When cells
 * are inserted, deleted, moved, cleared or pasted, the sheet sorts the ranges the edit touches
 * into chains (linked through setNext) and tells each one what happens to it through a Change.
 */
public class MergedRange extends CellRect implements RangeIndex.Entry, CellRecord, SheetRecord, Span, AnchoredObject {

	/** Key of merged areas in the range index. */
	public static final Object KEY = new Object();
	/** Key of pivot ranges in the range index. */
	public static final Object PIVOT_KEY = new Object();
	/** Kind of the ranges that lock their cells against edits. */
	public static final int LOCKED_KIND = 1;
	/** Kind of a plain merged area. */
	public static final int MERGE_KIND = 0;

	/**
	 * What an edit does to a block of cells: the source block, the sheet and cell it goes to, and
	 * the mode bits of the edit (1 formulas, 2 values, 4 formats for a paste).
	 */
	public static class Change extends CellRect {
		public final short mode;
		public final SheetModel source;
		public final SheetModel target;
		public final int targetRow;
		public final int targetCol;
		public final boolean insertRows;
		public final boolean insertCols;
		public final boolean formulaOnly;
		/** Ranges a copy or cut took along with the cells. */
		private final ArrayList<MergedRange> carried = new ArrayList<MergedRange>();
		private boolean cut;

		Change(short mode, SheetModel source, int row1, int col1, int row2, int col2, SheetModel target,
				int targetRow, int targetCol, boolean insertRows, boolean insertCols, boolean formulaOnly) {
			super(row1, col1, row2, col2);
			this.mode = mode;
			this.source = source;
			this.target = target;
			this.targetRow = targetRow;
			this.targetCol = targetCol;
			this.insertRows = insertRows;
			this.insertCols = insertCols;
			this.formulaOnly = formulaOnly;
		}

		/** A block of cells moving to newRow, newCol, as by an insert or a delete. */
		public static Change create(SheetModel sheet, int row1, int col1, int row2, int col2, SheetModel target,
				int newRow, int newCol, boolean insertRows, boolean insertCols) {
			return new Change((short) 7, sheet, row1, col1, row2, col2, target, newRow, newCol, insertRows, insertCols,
					false);
		}

		/** A paste of the source block onto target at row, col. */
		public static Change create(short mode, SheetModel source, int row1, int col1, int row2, int col2,
				SheetModel target, int row, int col, boolean formulaOnly) {
			return new Change(mode, source, row1, col1, row2, col2, target, row, col, false, false, formulaOnly);
		}

		/** An edit of the block in place, as a clear with the given mode. */
		public static Change create(short mode, SheetModel sheet, int row1, int col1, int row2, int col2) {
			return new Change(mode, sheet, row1, col1, row2, col2, sheet, row1, col1, false, false, false);
		}

		/** A check of the block in place. */
		public static Change create(SheetModel sheet, int row1, int col1, int row2, int col2) {
			return create((short) 0, sheet, row1, col1, row2, col2);
		}

		public static Change forCopy(SheetModel sheet, int row1, int col1, int row2, int col2) {
			return create((short) 7, sheet, row1, col1, row2, col2);
		}

		public static Change forCut(SheetModel sheet, int row1, int col1, int row2, int col2) {
			Change c = create((short) 7, sheet, row1, col1, row2, col2);
			c.cut = true;
			return c;
		}

		public int getRowDelta() {
			return targetRow - getFirstRow();
		}

		public int getColDelta() {
			return targetCol - getFirstCol();
		}

		public boolean isCut() {
			return cut;
		}

		/** The edit removes formats, so merged areas inside it go. */
		public boolean clearsFormats() {
			return (mode & 1) != 0;
		}

		void carry(MergedRange range) {
			carried.add(range);
		}

		public int getCarriedCount() {
			return carried.size();
		}

		public MergedRange getCarried(int i) {
			return carried.get(i);
		}
	}

	/**
	 * Ranges waiting for an update after an edit. A range that asks to be requeued while the
	 * sheet sorts the ranges is updated, and the sorting then runs once more.
	 */
	public static class Base {
		private final ArrayList<MergedRange> queued = new ArrayList<MergedRange>();

		public void add(MergedRange range) {
			if (!queued.contains(range))
				queued.add(range);
		}

		public int getCount() {
			return queued.size();
		}

		/** Updates every queued range on its sheet and empties the queue. */
		protected void finishUpdate() {
			ArrayList<MergedRange> ranges = new ArrayList<MergedRange>(queued);
			queued.clear();
			for (MergedRange range : ranges) {
				if (range.sheet != null)
					range.update(range.sheet, true);
			}
		}

		/** True when queued ranges were updated and the sorting of the two blocks has to run again. */
		public boolean processPending(RangeArea2 oldRange, RangeArea2 newRange) {
			if (queued.isEmpty())
				return false;
			finishUpdate();
			return true;
		}

		public boolean processPending(int row1, int col1, int row2, int col2) {
			return processPending(new CellRect(row1, col1, row2, col2), null);
		}
	}

	SheetModel sheet;
	private MergedRange next;
	private final Object key;
	private final int kind;
	private boolean deleted;
	/** The change that applies to this range in the edit running now. */
	private Change pending;
	private Change sourceChange;
	private Change targetChange;
	private boolean source;
	private boolean shifting;

	/** A merged area not yet on a sheet. */
	public MergedRange() {
		this(KEY, MERGE_KIND);
	}

	protected MergedRange(Object key, int kind) {
		this.key = key;
		this.kind = kind;
	}

	public MergedRange(SheetModel sheet, int row1, int col1, int row2, int col2) {
		this();
		this.sheet = sheet;
		set(row1, col1, row2, col2);
	}

	public Object getKey() {
		return key;
	}

	public int getKind() {
		return kind;
	}

	public SheetModel getSheet() {
		return sheet;
	}

	// ---- the chains an edit builds

	public MergedRange next() {
		return next;
	}

	public void setNext(MergedRange range) {
		next = range;
	}

	public void setNext(SheetRecord range) {
		next = (MergedRange) range;
	}

	/** The record is a merged area (not a locked range or the area of a pivot table). */
	public boolean isMerged() {
		return getKey() == KEY && kind == MERGE_KIND;
	}

	/**
	 * A merged area that is the block itself takes a format that only merges the cells: the block
	 * stays as it is.
	 */
	public boolean applyFormat(int row1, int col1, int row2, int col2, RangeFormatWriter format) {
		return isMerged() && getFirstRow() == row1 && getFirstCol() == col1 && getLastRow() == row2
				&& getLastCol() == col2 && format.isOnlyMerge();
	}

	/** Unlinks the chain that starts here and forgets the changes recorded on it. */
	public void dispose() {
		MergedRange r = this;
		while (r != null) {
			MergedRange n = r.next;
			r.next = null;
			r.pending = null;
			r.sourceChange = null;
			r.targetChange = null;
			r.source = false;
			r = n;
		}
	}

	// ---- what the range is

	public boolean isWithin(int row1, int col1, int row2, int col2) {
		return getFirstRow() >= row1 && getLastRow() <= row2 && getFirstCol() >= col1 && getLastCol() <= col2;
	}

	public boolean sameRange(RangeArea2 r) {
		return r.getFirstRow() == getFirstRow() && r.getFirstCol() == getFirstCol() && r.getLastRow() == getLastRow()
				&& r.getLastCol() == getLastCol();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public boolean isActive() {
		return !deleted && sheet != null;
	}

	public boolean isPending() {
		return pending != null;
	}

	/** Merged areas link no cells; ranges whose cells point back at them do. */
	public boolean hasCells() {
		return false;
	}

	/** A merged area keeps no fixed edge: it moves and sizes with its cells. */
	public boolean isAnchored(boolean cols) {
		return false;
	}

	public boolean keepsStart(boolean cols) {
		return false;
	}

	public boolean keepsEnd(boolean cols) {
		return false;
	}

	public boolean canMoveStart(boolean cols) {
		return false;
	}

	public boolean canMoveEnd(boolean cols) {
		return false;
	}

	public boolean canShift() {
		return !deleted;
	}

	public boolean isMovable() {
		return !deleted;
	}

	public boolean isFixedAlong(ShiftAxis axis) {
		return false;
	}

	/** A merged area goes along with the formats of a paste or a clear (mode bit 4). */
	public boolean hasMode(short mode) {
		return (mode & 4) != 0;
	}

	/** Bit 1 of a paste's link flags carries formats, and with them merged areas. */
	public boolean acceptsLink(short flags) {
		return (flags & 1) != 0;
	}

	public boolean supportsValues() {
		return false;
	}

	public boolean needsRequeue() {
		return false;
	}

	/** The cell entry a range holds, for ranges that keep one per cell. */
	public CellEntry getEntry() {
		return null;
	}

	// ---- changes

	/** The range lies past an inserted or deleted block and moves with it. */
	public void markMoved(Change change) {
		pending = change;
		boolean attached = isActive();
		if (attached)
			sheet.mergeIndex.remove(this);
		if (change.insertRows || change.getRowDelta() != 0 && !change.insertCols)
			offset(change.getRowDelta(), 0);
		if (change.insertCols || change.getColDelta() != 0 && !change.insertRows)
			offset(0, change.getColDelta());
		if (attached)
			sheet.mergeIndex.add(this);
	}

	/**
	 * The edit cuts through the range. A merged area can't be cut, so it is taken off the sheet;
	 * the cells keep their own formats.
	 */
	public void markRemoved(Change change) {
		pending = change;
		if (isActive())
			detach(sheet, true);
		deleted = true;
	}

	public void markResized(Change change) {
		pending = change;
	}

	public void markShifted(Change change) {
		pending = change;
	}

	public void markFixed(Change change) {
		pending = change;
	}

	public void markPending(Change change) {
		pending = change;
	}

	public void markSource(Change change) {
		pending = change;
		source = true;
	}

	public void record(Change change) {
		pending = change;
	}

	public void setSourceChange(Change change) {
		sourceChange = change;
	}

	public void setTargetChange(Change change) {
		targetChange = change;
	}

	/** A copy to the clipboard takes the range along. */
	public void copyTo(Change change) {
		change.carry(this);
	}

	public void cutTo(Change change) {
		change.carry(this);
	}

	/**
	 * Runs after the cells of an edit in place changed. A merged area inside a block whose formats
	 * were cleared goes.
	 */
	public void update(SheetModel sheet, boolean fire) {
		Change change = pending != null ? pending : targetChange;
		if (change != null && change.clearsFormats() && isActive())
			detach(sheet, fire);
		pending = null;
	}

	// ---- position

	public void moveBy(int rowDelta, int colDelta) {
		offset(rowDelta, colDelta);
	}

	/** Cells of ranges that link them are detached before a move; a merged area has none. */
	public void unlinkCells(boolean rows, boolean cols, int row, int col) {
		if (hasCells())
			sheet.setRangeFlags(getFirstRow(), getLastRow(), false, true);
	}

	/** Cells of ranges that link them are attached again at the new position. */
	public void relinkCells(boolean rows, boolean cols, int row, int col) {
		if (hasCells())
			sheet.setRangeFlags(getFirstRow(), getLastRow(), false, true);
	}

	/** A one-line copy of the range, for the lines an insert adds next to it. */
	public MergedRange splitAlong(ShiftAxis axis, boolean after) {
		MergedRange copy = newCopy();
		copy.sheet = sheet;
		copy.set(getFirstRow(), getFirstCol(), getLastRow(), getLastCol());
		return copy;
	}

	/** A copy of the range offset by rowDelta, colDelta, for the sheet of the copy. */
	public MergedRange copy(CloneSource source, int rowDelta, int colDelta) {
		MergedRange copy = newCopy();
		copy.set(getFirstRow() + rowDelta, getFirstCol() + colDelta, getLastRow() + rowDelta, getLastCol() + colDelta);
		return copy;
	}

	protected MergedRange newCopy() {
		return new MergedRange(key, kind);
	}

	/** Row and column sizes around the range are about to change. */
	public void beginShift(boolean rows, boolean cols, int row, int col) {
		shifting = true;
	}

	public void endShift(boolean rows, boolean cols, int row, int col) {
		shifting = false;
	}

	public boolean isShifting() {
		return shifting;
	}

	// ---- the sheet

	public void attach(SheetModel sheet, boolean fire) {
		this.sheet = sheet;
		deleted = false;
		sheet.mergeIndex.add(this);
		if (fire)
			sheet.setRangeFlags(getFirstRow(), getLastRow(), false, true);
	}

	public void detach(SheetModel sheet, boolean fire) {
		sheet.mergeIndex.remove(this);
		if (fire)
			sheet.setRangeFlags(getFirstRow(), getLastRow(), false, true);
	}
}
