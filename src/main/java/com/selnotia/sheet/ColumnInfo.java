package com.selnotia.sheet;

/**
 * A run of rows or columns that share their settings, as a range format steps over it: the last
 * index of the run and the format (style) of its cells.
 */
public interface ColumnInfo {

	int getLast();

	com.selnotia.biff.CellFormat getStyle();
}
