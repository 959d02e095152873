package com.selnotia.core;

/**
 * Lends the lexers that formulas are read with.
 */
public interface CalcContext {

	Lexer tokenize(String text);

	void release(Lexer lexer);
}
