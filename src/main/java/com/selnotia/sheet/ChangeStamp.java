package com.selnotia.sheet;

/**
 * The change counter of a book's cells: every change of a cell's content takes a new stamp, and
 * the count of cells that hold more than their default falls as cells are dropped.
 */
public class ChangeStamp {
	/** The current stamp. */
	public int level = 1;
	private int cellCount;

	/** A new stamp for the next change. */
	public void advance() {
		level++;
	}

	public int current() {
		return level;
	}

	/** A cell was dropped, back to nothing but the default. */
	public void decrement() {
		if (cellCount > 0)
			cellCount--;
	}

	/** A cell was added. */
	public void increment() {
		cellCount++;
	}

	public int getCellCount() {
		return cellCount;
	}

	/** Starts a new stamp for changes that follow, as after a batch of changes. */
	public void refresh() {
		level++;
	}
}
