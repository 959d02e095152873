package com.selnotia.common;

import com.selnotia.core.ParseOptions;

/**
 * How the engine compiles and writes formulas and names for a use: the use flags and the parse
 * options of the book's locale (the module's getCompileOptions).
 */
public class CompileOptions extends com.selnotia.util.ParseContext {

	public CompileOptions(int flags, ParseOptions options) {
		super(flags, options);
	}
}
