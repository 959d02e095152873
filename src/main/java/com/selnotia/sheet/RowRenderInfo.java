package com.selnotia.sheet;

/**
 * What a view paints of one visible row: its visible cells, the last column of the row holding a
 * cell, and the cells beyond the visible block whose text flows into it from the left and right.
 */
public class RowRenderInfo {

	public CellRenderInfo[] cells;
	/** The last column of the row holding a cell; -1 for a row without cells. */
	public short lastColumn = -1;
	public CellRenderInfo leftOverflow;
	public CellRenderInfo rightOverflow;
	public short leftOverflowColumn = -1;
	public short rightOverflowColumn = -1;
}
