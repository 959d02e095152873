package com.selnotia.sheet;

/**
 * What a range of the sheet's merge index keeps for the cells it covers (a range that keeps one
 * entry for its cells): the cells it stands for.
 */
public interface CellEntry {

	/** The entry stands for the cell at row, col. */
	boolean contains(int row, int col);
}
