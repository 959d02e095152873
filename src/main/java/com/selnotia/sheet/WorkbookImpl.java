package com.selnotia.sheet;

import com.selnotia.common.BookSettings;

/**
 * The book an engine makes for itself when it is given none: a workbook in a module of its own,
 * made with the given settings (the defaults when there are none).
 */
public class WorkbookImpl extends Workbook {

	/** A new book with its defaults: the default fonts, number formats and cell formats, and one sheet. */
	public WorkbookImpl(BookSettings settings) {
		super((settings != null ? settings : new BookSettings()).createModule());
		reset(true);
	}

	public WorkbookImpl() {
		this(null);
	}

	/** The number formats (their indexes in the format table) the row and column headers show their numbers in. */
	private int rowHeaderFormat;
	private int colHeaderFormat;

	public void setRowHeightIndex(int index, com.selnotia.core.FormatTable formats) throws com.selnotia.common.BadArgumentException {
		checkFormat(index, formats);
		rowHeaderFormat = index;
	}

	public void setColHeightIndex(int index, com.selnotia.core.FormatTable formats) throws com.selnotia.common.BadArgumentException {
		checkFormat(index, formats);
		colHeaderFormat = index;
	}

	public int getRowHeaderFormat() {
		return rowHeaderFormat;
	}

	public int getColHeaderFormat() {
		return colHeaderFormat;
	}

	private static void checkFormat(int index, com.selnotia.core.FormatTable formats) throws com.selnotia.common.BadArgumentException {
		if (formats == null || formats.getFormat(index) == null)
			throw new com.selnotia.common.BadArgumentException();
	}
}
