package com.selnotia.formula;

import com.selnotia.core.ArrayFormula;
import com.selnotia.core.Lexer;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.TextBuffer;

/**
 * Reads a number format code (of a chart part, a file's numFmt) into a number format. value keeps
 * the code as read; when it is no valid code, the reader may put its own text there, which is
 * then the format's code.
 */
public class FormatParser extends com.selnotia.util.FormatWriter {

	/** The code read (or given in its place). */
	public ArrayFormula value;

	/**
	 * Reads the lexer's text as a format code for book; false when it is no valid code (value
	 * still holds the text read).
	 */
	public boolean parse(CacheOwner book, Lexer lexer, Object context, Object options) {
		String code = lexer.toString();
		value = new ArrayFormula(code);
		return applyPattern(book, new TextBuffer(code), context, null);
	}

	/** The code the format takes: value's when it was given, else the one parsed. */
	public String getCode() {
		return value != null ? value.toString() : toString();
	}
}
