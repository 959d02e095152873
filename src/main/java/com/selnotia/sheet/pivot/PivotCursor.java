package com.selnotia.sheet.pivot;

import com.selnotia.util.TextBuffer;

/**
 * A cell of a pivot table as GETPIVOTDATA names it: its data field, and the field and item of
 * each row and column that lead to it.
 */
public interface PivotCursor {
	void moveTo(int row, int col);

	/** The name of the data field of the cell, or null outside the data area. */
	TextBuffer getDataField();

	int getFieldCount();

	TextBuffer getFieldName(int index);

	com.selnotia.core.CellValue getItemValue(int index);

	/** True when the cell is a total, which GETPIVOTDATA can't name by its items. */
	boolean isTotal();

	boolean isDateField(int index);
}
