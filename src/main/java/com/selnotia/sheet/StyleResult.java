package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;

/** A cell format of a book by its number with the content the engine asked for, as the engine reads styles. */
public class StyleResult extends FormatResult {
	public final boolean withContent;

	public StyleResult(Workbook book, CellFormat format, boolean withContent) {
		super(book, format);
		this.withContent = withContent;
	}
}
