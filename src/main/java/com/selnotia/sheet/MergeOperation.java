package com.selnotia.sheet;

import com.selnotia.util.Collections;

/**
 * Merging a range of cells of a sheet into one: the merged areas it overlaps are taken apart
 * first (merged areas never overlap), then the range becomes a merged area of the sheet's index,
 * the one the view, the editors and the file writers read.
 */
class MergeOperation {

	private final SheetModel sheet;
	private final int row1, col1, row2, col2;

	MergeOperation(SheetModel sheet, int row1, int col1, int row2, int col2) {
		this.sheet = sheet;
		this.row1 = Math.min(row1, row2);
		this.col1 = Math.min(col1, col2);
		this.row2 = Math.max(row1, row2);
		this.col2 = Math.max(col1, col2);
	}

	/**
	 * Merges the range on target; a range of one cell only takes apart what it overlaps. With
	 * render, the rows of the range are laid out and painted again.
	 */
	void apply(SheetModel target, boolean render) {
		remove(target, row1, col1, row2, col2);
		if (row1 != row2 || col1 != col2)
			target.mergeIndex.add(new MergedRange(target, row1, col1, row2, col2));
		if (render)
			target.setRangeFlags(row1, row2, false, false);
	}

	/** Takes apart the merged areas of the sheet that share a cell with the range. */
	static int remove(SheetModel sheet, int row1, int col1, int row2, int col2) {
		int count = 0;
		Collections.RecordIterator it = sheet.mergeIndex.query(MergedRange.KEY, row1, col1, row2, col2);
		while (it.hasNext()) {
			sheet.mergeIndex.remove((MergedRange) it.next());
			count++;
		}
		it.close();
		return count;
	}

	SheetModel getSheet() {
		return sheet;
	}
}
