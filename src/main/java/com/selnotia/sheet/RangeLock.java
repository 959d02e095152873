package com.selnotia.sheet;

/**
 * A range of a sheet that guards its cells (a table or pivot range kept in the sheet's index of
 * locked ranges): edits that touch it are shown to it before they are made, and an entry into
 * one of its cells may be taken over by it.
 */
public interface RangeLock extends PasteHandler {

	/** An edit of the rectangle shares cells with the range; it throws to refuse the edit. */
	void onIntersect(int row1, int col1, int row2, int col2, boolean checkAddress) throws SheetException;

	/** An edit of the rectangle overlaps the range without holding it whole. */
	void onOverlap(int row1, int col1, int row2, int col2) throws SheetException;

	/** An edit of the rectangle lies within the range. */
	void onWithin(int row1, int col1, int row2, int col2) throws SheetException;

	/** Takes the entry into the cell at row, col over; false leaves it to the sheet. */
	boolean applyFormula(int row, int col, CellRefResult result, boolean arrayPart) throws SheetException;
}
