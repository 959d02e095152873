package com.selnotia.sheet.filter;

import com.selnotia.sheet.RangeArea2;

/**
 * The auto filter of a sheet as the file readers set it and the sheet asks it: the range it is
 * on, and whether it is on the sheet (applied, with its drop-downs).
 */
public interface AutoFilter {

	/** Sets the range of the filter, its first row the headers. */
	void setRange(RangeArea2 range);

	/** True while the filter is on the sheet. */
	boolean isActive();

	/** The number of columns the filter has. */
	int getColumnCount();

	/** The filter of a column, by its position in the range. */
	FilterColumn getColumn(int index);

	/** Takes the filter off the sheet: its rows are shown and its range forgotten. */
	void remove() throws com.selnotia.util.XlsException;
}
