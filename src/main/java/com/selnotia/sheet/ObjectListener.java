package com.selnotia.sheet;

/** Told when cells change that objects of a sheet (controls, charts) show or are linked to. */
public interface ObjectListener {

	void rangeChanged(SheetModel sheet, int row1, int col1, int row2, int col2);

	// An undo handle (ObjectHandle) brackets its edits with these. A listener that acts on each
	// change as it comes, as the engine's do, holds nothing back, so they have nothing to do.

	/** The change of several steps is over. */
	default void endTransaction() {
	}

	/** A new change of several steps begins. */
	default void restart() {
	}

	/** The change went wrong and is undone. */
	default void abort() {
	}

	/** The handle no longer listens. */
	default void dispose() {
	}

	/** The book was shown anew, for the sheet given (-1 for all). */
	default void update(boolean sizeChanged, boolean fullRefresh, boolean markDirty, short sheet) throws InterruptedException {
	}
}
