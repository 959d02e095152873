package com.selnotia.sheet;

import com.selnotia.common.BookSettings;

/**
 * The book an engine makes for itself when it is given none: a workbook in a module of its own,
 * made with the given settings (the defaults when there are none).
 */
public class WorkbookImpl extends Workbook {

	public WorkbookImpl(BookSettings settings) {
		super((settings != null ? settings : new BookSettings()).createModule());
	}

	public WorkbookImpl() {
		this(null);
	}
}
