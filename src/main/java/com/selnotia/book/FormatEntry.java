package com.selnotia.book;

/**
 * A number format of a book's format table that a reader defines from the code a lexer reads.
 */
public interface FormatEntry {

	/** Takes the code lexer reads, in the options of parser (the book's formula parser). */
	void define(Object parser, com.selnotia.core.Lexer lexer, Object context, com.selnotia.core.ParseOptions options);
}
