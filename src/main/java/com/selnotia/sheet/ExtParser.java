package com.selnotia.sheet;

import com.selnotia.core.Lexer;
import com.selnotia.util.MatrixCell;

/**
 * Reads the tokens of a formula dialect that the formula parser does not know itself, such as the
 * fields of a query or the items of a pivot table. While one is set, the parser offers it what it
 * can't read, and keeps to the operators and constants the dialect allows.
 */
public interface ExtParser {

	/** Reads a token of the dialect at the lexer's position, moving past it; false when there is none. */
	boolean match(Lexer lexer);

	/** The token code of the token last matched. */
	short tokenType();

	/** The value the token last matched stands for. */
	MatrixCell value();
}
