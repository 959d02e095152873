package com.selnotia.sheet;

import com.selnotia.util.Collections;

/**
 * Settles the cells of inserted rows or columns after they took the formats of the row or column
 * before them: the inserted cells get the formats only, so merged areas that came along, and
 * merged areas reaching into them from the row or column they were filled from, are taken apart.
 */
class InsertedRangeFixer {

	private final SheetModel sheet;
	/** The inserted cells. */
	private final CellRect range;
	/** Rows were inserted (else columns). */
	private final boolean rows;

	InsertedRangeFixer(SheetModel sheet, CellRect range, boolean rows) {
		this.sheet = sheet;
		this.range = new CellRect(range);
		this.rows = rows;
	}

	/**
	 * Takes apart the merged areas lying within the inserted cells, as no merged area is made
	 * by an insertion; with render the rows are laid out again.
	 */
	void apply(boolean render) {
		Collections.RecordIterator it = sheet.mergeIndex.query(MergedRange.KEY, range.getFirstRow(), range.getFirstCol(),
				range.getLastRow(), range.getLastCol());
		while (it.hasNext()) {
			MergedRange m = (MergedRange) it.next();
			if (m.isWithin(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()))
				sheet.mergeIndex.remove(m);
		}
		it.close();
		if (render)
			sheet.setRangeFlags(range.getFirstRow(), rows ? range.getLastRow() : 1073741823, false, false);
	}
}
