package com.selnotia.util;

import com.selnotia.core.ParseOptions;

/**
 * How a text is parsed and a value shown for one use: the use flags, the parse options of the
 * module's locale, the date base and the formatting of numbers.
 */
public class ParseContext {
	public final int parseFlags;
	public final ParseOptions parseOptions;
	/** 0 for dates counted from 1900, 1 from 1904. */
	public final int base;
	public final CalendarSystem style;

	public ParseContext(int flags, ParseOptions options) {
		this(flags, options, 0);
	}

	public ParseContext(int flags, ParseOptions options, int base) {
		this.parseFlags = flags;
		this.parseOptions = options;
		this.base = base;
		this.style = options != null ? options.numberFormat : null;
	}
}
