package com.selnotia.biff;

/**
 * Told by a workbook's background refresh which rows of a sheet it has shown again.
 */
public interface RecalcListener {

	/** The rows firstRow to lastRow of target were refreshed. */
	void rowsRefreshed(SheetData target, int firstRow, int lastRow);
}
