package com.selnotia.core;

/**
 * What a value's text is written into when a sheet exports its cells as text: a text buffer
 * (TextBuffer is one), made room for before each piece.
 */
public interface TextOutput {

	/** Makes room for the characters about to be appended. */
	void reserve(char[] chars);

	ArrayFormula append(ArrayFormula source);

	ArrayFormula append(char c);
}
