package com.selnotia.sheet;

/**
 * A stretch of rows or columns that one printed page takes: its first index (start, as the page
 * printer reads it, or row, as the sheet printer does) and its last (end, or col).
 */
public class CellOffset {
	public final int start, end;
	public final int row, col;

	public CellOffset(int start, int end) {
		this.start = this.row = start;
		this.end = this.col = end;
	}
}
