package com.selnotia.sheet;

/**
 * The content of a cell as the engine clears it: a Cell is one.
 */
public interface CellData {

	/** Empties the cell: its value, its formula and its text marks; its format stays. */
	void clear();
}
