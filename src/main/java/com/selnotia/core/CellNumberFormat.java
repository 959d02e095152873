package com.selnotia.core;

import com.selnotia.util.NumberFormat;

/**
 * The number format of a cell format.
 */
public class CellNumberFormat extends NumberFormat implements com.selnotia.book.FormatEntry {

	public CellNumberFormat(int category, boolean builtIn) {
		super(category, builtIn);
	}

	/** A format of no category, not built in, until a code is given. */
	public CellNumberFormat() {
		this(0, false);
	}

	/** Takes the code lexer reads (the options of parser and context are those of the file read). */
	public void setup(Object parser, Lexer lexer, Object context, ParseOptions options) {
		setFormatCode(lexer.toString());
	}

	public void define(Object parser, Lexer lexer, Object context, ParseOptions options) {
		setup(parser, lexer, context, options);
	}
}
