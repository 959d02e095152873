package com.selnotia.util;

/**
 * Reads the constant value of a macro name of the expression type: a number, a logical, an
 * error value or a text, which must take the whole text to be complete.
 */
public class ExpressionParser {
	/** The value read. */
	public final MatrixCell result = new MatrixCell();
	private boolean complete;

	/** Reads the scanner's text; false when it holds no value. */
	public boolean parse(Module module, TextScanner scanner, Object target, ParseContext context) {
		complete = false;
		if (!scanner.parseValue(context != null ? context.base : 0, context != null ? context.style : null))
			return false;
		result.assign(scanner.value);
		complete = scanner.isAtEnd();
		return !result.isText() || !isReference(result);
	}

	/** The whole text was read. */
	public boolean isComplete() {
		return complete;
	}

	/** The value is a text that names cells: A1, $B$2, A1:C3, R1C1 or Sheet1!A1. */
	public static boolean isReference(MatrixCell value) {
		if (value == null || !value.isText())
			return false;
		String t = value.text.toString().trim();
		int bang = t.lastIndexOf('!');
		if (bang >= 0)
			t = t.substring(bang + 1);
		return t.matches("(?i)\\$?[A-Z]{1,3}\\$?[0-9]+(:\\$?[A-Z]{1,3}\\$?[0-9]+)?")
				|| t.matches("(?i)R[0-9]*C[0-9]*(:R[0-9]*C[0-9]*)?");
	}
}
