package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;

/** A cell format of a book by its number, as the formula engine reads it (CELL, TEXT). */
public class FormatResult {
	public final Workbook book;
	public final CellFormat format;

	public FormatResult(Workbook book, CellFormat format) {
		this.book = book;
		this.format = format;
	}

	/** The code of the number format, "General" when the format has none. */
	public String getFormatCode() {
		return format != null && format.numberFormat != null && format.numberFormat.formatString != null
				? format.numberFormat.formatString.toString() : "General";
	}
}
