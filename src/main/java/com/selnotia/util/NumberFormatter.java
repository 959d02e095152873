package com.selnotia.util;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.Sheet2;

/**
 * Writes the code of a number format of a book.
 */
public class NumberFormatter {

	/** The format this writer writes the code of; null to look formats up by id. */
	private final FormatWriter own;

	public NumberFormatter() {
		this(null);
	}

	/** A writer of the code of format, whatever id it is asked for. */
	public NumberFormatter(FormatWriter format) {
		this.own = format;
	}

	/** Appends the code of format id of source's table, or of the built-in format id. */
	public void format(Sheet2 source, int id, ArrayFormula out) {
		if (own != null) {
			out.append(own.toString());
			return;
		}
		FormatWriter f = source != null ? source.formats.getFormat(id) : null;
		String code = f != null ? f.toString() : BuiltinFormat.formatCode(id);
		out.append(code != null ? code : "General");
	}
}
