package com.selnotia.sheet;

/**
 * A record anchored to cells of a sheet that may take a range format written over the cells it
 * covers itself, so that the cells need not be written.
 */
public interface AnchoredObject {

	/** True when the record took the format for the block row1..row2, col1..col2. */
	boolean applyFormat(int row1, int col1, int row2, int col2, RangeFormatWriter format);
}
