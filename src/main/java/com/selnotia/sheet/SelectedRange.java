package com.selnotia.sheet;

/**
 * A selected range as the fill handle extends it: by whole copies of the range when it holds
 * merged cells, so that the merges repeat.
 */
public interface SelectedRange extends RangeArea2 {

	/** The rows a fill down moves by: the range's height. */
	default int getStepX() {
		return getRowCount();
	}

	/** The columns a fill right moves by: the range's width. */
	default int getStepY() {
		return getColCount();
	}

	/** Whether the record (a merged area) lies within the range. */
	default boolean containsRecord(CellRecord record) {
		return record.getFirstRow() >= getFirstRow() && record.getLastRow() <= getLastRow()
				&& record.getFirstCol() >= getFirstCol() && record.getLastCol() <= getLastCol();
	}
}
