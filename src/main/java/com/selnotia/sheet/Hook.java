package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.util.TextBuilder;

/**
 * What a workbook tells the view attached to it: cell changes (which the view may answer with a
 * format), ranges changed, transactions, and the window and display it shows the book in.
 */
public interface Hook {

	/** A cell is about to change from oldText to newText; returns the format the cell takes. */
	short cellChanged(Sheet sheet, int row, int col, short oldXf, TextBuilder oldText, TextBuilder newText);

	void changed(int changeType, int flag, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol);

	void transactionStarted();

	void transactionEnded(boolean restored);

	/** The book was reset: everything shown must be read again. */
	void reset();

	/** The window the book is shown in, or null when the view has none of its own. */
	com.selnotia.display.WindowInfo getWindowInfo();

	com.selnotia.display.Display getDisplay();

	/** Sizes the columns of the range to their content as the view shows it; false when it can't. */
	default boolean autoFitColumns(SheetModel sheet, int row1, int col1, int row2, int col2, boolean rows) throws com.selnotia.core.BookException {
		return false;
	}

	/** Follows an edit of lines in what the view keeps per line; false when it keeps nothing. */
	default boolean handleEdit(SheetModel sheet, int op, int index, int copyFrom, int count, boolean isCol) throws com.selnotia.core.BookException {
		return false;
	}

	/**
	 * A hook that takes every notification without acting on it, for books not shown in a view;
	 * a view overrides what it follows.
	 */
	class Adapter implements Hook {
		public short cellChanged(Sheet sheet, int row, int col, short oldXf, TextBuilder oldText, TextBuilder newText) {
			return oldXf;
		}

		public void changed(int changeType, int flag, int firstSheet, int firstRow, int firstCol, int lastSheet, int lastRow, int lastCol) {
		}

		public void transactionStarted() {
		}

		public void transactionEnded(boolean restored) {
		}

		public void reset() {
		}

		public com.selnotia.display.WindowInfo getWindowInfo() {
			return null;
		}

		public com.selnotia.display.Display getDisplay() {
			return null;
		}
	}
}
