package com.selnotia.util;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.Sheet2;

/**
 * Writes the code of a number format of a book.
 */
public class NumberFormatter {

	/** Appends the code of format id of source's table, or of the built-in format id. */
	public void format(Sheet2 source, int id, ArrayFormula out) {
		FormatWriter f = source != null ? source.formats.getFormat(id) : null;
		String code = f != null ? f.toString() : BuiltinFormat.formatCode(id);
		out.append(code != null ? code : "General");
	}
}
