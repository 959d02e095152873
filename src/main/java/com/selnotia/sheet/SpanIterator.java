package com.selnotia.sheet;

import com.selnotia.util.Collections;

/**
 * Walks the merged areas of a sheet that share a cell with a range. first goes to the first of
 * them, advance to the next; cursor.current() is the one reached.
 */
public class SpanIterator {

	/** The place of the walk. */
	public final class Cursor {
		private Span current;

		public Span current() {
			return current;
		}
	}

	public final Cursor cursor = new Cursor();

	private final SheetModel sheet;
	private final int row1, col1, row2, col2;
	private Collections.RecordIterator records;

	public SpanIterator(SheetModel sheet, int row1, int col1, int row2, int col2) {
		this.sheet = sheet;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	/** Goes to the first area; false when there is none. */
	public boolean first() {
		if (records != null)
			records.close();
		records = sheet.getMergedCellsIn(row1, col1, row2, col2);
		return advance();
	}

	/** Goes to the next area; false, and the walk closed, past the last. */
	public boolean advance() {
		if (records != null && records.hasNext()) {
			cursor.current = (Span) records.next();
			return true;
		}
		cursor.current = null;
		if (records != null) {
			records.close();
			records = null;
		}
		return false;
	}
}
