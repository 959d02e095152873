package com.selnotia.biff.pivot;

import com.selnotia.biff.CellRange2;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * A pivot table on a sheet, as the formulas of the sheet see it: the area it covers and the
 * values of its data area that GETPIVOTDATA reads.
 */
public interface PivotTable {

	/** The cells the pivot table covers. */
	CellRange2 getArea();

	/**
	 * The value of the data field named dataField at the cell the reference points to, or null
	 * when the table has no such value.
	 */
	MatrixCell getData(TextBuffer dataField, MatrixCell reference);

	/**
	 * The value of the data field named dataField for the given items of the given fields (count
	 * pairs), or null when the table has no such value.
	 */
	MatrixCell getDataByFields(int count, TextBuffer dataField, TextBuffer[] fields, MatrixCell[] items);
}
