package com.selnotia.sheet;

import com.selnotia.core.BookContext;
import com.selnotia.core.BookException;
import com.selnotia.util.CopyInfo;

/**
 * The book as its views and editors see it: the sheets, their count and order, the context the
 * book reads and writes in, and the limits of its grid. Workbook is the model.
 */
public interface BookModel extends SheetSource, BookEditor {

	BookContext getContext();

	/** The size of the grid: the last row and column the book holds. */
	CopyInfo getLimits();

	int getSheetCount();

	SheetImpl getSheet(int index);

	void setSheetCount(int count) throws BookException;

	/** Moves the sheets selected in view to before the sheet at index. */
	void moveSelectedSheets(int index, BookView view) throws BookException;

	/** Copies the sheets selected in view to before the sheet at index. */
	void copySelectedSheets(int index, BookView view) throws BookException;

	/** The style sheet the book was made from; a loader that makes more books like it. */
	StyleSheet getStyleSheet();

	/** The shared state of the session the book lives in, whose lock its views hold. */
	com.selnotia.core.Sheet2 getOwnerSheet();

	void beginInit();

	void endInit();

	/** The listener is told of the book's changes, as a view is. */
	void addListener(BookEventAdapter listener);

	void removeListener(BookEventAdapter listener);

	/** The path of the file the book was read from or last written to. */
	String getFilePath();
}
