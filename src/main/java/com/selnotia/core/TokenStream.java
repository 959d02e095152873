package com.selnotia.core;

/**
 * A lexer over a number format code or a formula that a reader parses.
 */
public class TokenStream extends Lexer {

	public TokenStream(Object settings, ArrayFormula text) {
		super(settings, text);
	}
}
