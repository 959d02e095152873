package com.selnotia.sheet;

import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;

/**
 * The cell options of a range format: whether the cells are merged, and their state (the quote
 * prefix and the reading order of the text).
 */
public interface CellOptions extends FormatGroup {

	FormatFields.Kind MERGE_CELLS = new FormatFields.Kind("mergeCells");
	FormatFields.Kind CELL_STATE = new FormatFields.Kind("cellState");

	boolean isMerged();

	/** Bit 0 the quote prefix; bits 1 and 2 the reading order (0 context, 1 left to right, 2 right to left). */
	int getCellState();
}
