package com.selnotia.biff;

/**
 * What a recalculation runs over: a set of cells of a book that it stages, commits and
 * recalculates, and whose calculated values it can mark for undo.
 */
public interface RecalcTarget {

	/** The book was reset: what the target kept of it is no longer valid. */
	void onReset();

	/** Stages the next set of cells to calculate. */
	void prepareNext();

	/** Makes the staged set the current one. */
	void commit();

	/** Drops the staged set. */
	void discardNext();

	/** Stages, commits and calculates the next set. */
	void recalculate();

	/** Marks the values calculated for undo; full marks every one of them. */
	void undoIfFlagged(boolean full, boolean pause, boolean change, short target) throws InterruptedException;
}
