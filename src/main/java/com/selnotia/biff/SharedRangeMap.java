package com.selnotia.biff;

import java.util.ArrayList;

/**
 * Ranges of cells that share one formula, found by a cell they hold.
 */
public class SharedRangeMap extends ArrayList<CellRange2> {

	/** The first range holding the cell that comes after the range after (all of them for null). */
	public CellRange2 find(int row, int col, CellRange2 after) {
		int i = after == null ? 0 : indexOf(after) + 1;
		for (; i < size(); i++)
			if (get(i).contains(row, col))
				return get(i);
		return null;
	}
}
