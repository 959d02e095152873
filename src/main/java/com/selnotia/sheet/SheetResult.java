package com.selnotia.sheet;

import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * The value a formula gave when it was evaluated on its own (a validation rule, a link of a
 * control, a hyperlink formula), read as text or as a truth value.
 */
public class SheetResult extends MatrixCell {

	public SheetResult() {
	}

	public SheetResult(MatrixCell value) {
		if (value != null)
			assign(value);
	}

	/** Appends the value as text. */
	public void writeResult(com.selnotia.core.ArrayFormula out) {
		if (isText())
			out.appendBuffer(text);
		else if (isNumber())
			out.append(number == Math.rint(number) && Math.abs(number) < 1e15 ? Long.toString((long) number) : Double.toString(number));
		else if (isBoolean())
			out.append(number != 0 ? "TRUE" : "FALSE");
		else if (isError())
			out.append(ERROR_NAMES[getErrorCode()]);
	}
}
