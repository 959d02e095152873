package com.selnotia.core;

/**
 * A value a number format is applied to, such as a date of a page header.
 */
public class CellValue extends com.selnotia.util.MatrixCell {

	/** The error value of code, as the format of a book writes it. */
	public static CellValue createError(short code, BookContext context, Object format) {
		CellValue value = new CellValue();
		value.setError(code);
		return value;
	}

	public boolean isString() {
		return isText();
	}

	/** Appends the value as text: a text as it is, a number, a truth value or an error by its name. */
	public void appendText(com.selnotia.util.TextBuffer out, BookContext context) {
		if (isText())
			out.append(toString());
		else if (isNumber())
			context.appendNumber(getNumber(), out, context.numberFormat);
		else if (isBoolean())
			out.append(isTrue() ? "TRUE" : "FALSE");
		else if (isError())
			out.append(getErrorText());
	}

	/** Appends the value as its number format shows it in the context's settings. */
	public void appendFormatted(com.selnotia.util.TextBuffer out, BookContext context, Object settings) {
		if (getWriter() != null && (isNumber() || isBoolean())) {
			com.selnotia.util.LocaleInfo text = new com.selnotia.util.LocaleInfo();
			getWriter().format(context, this, text);
			out.append(text.toString());
		} else
			appendText(out, context);
	}

	@Override
	public String toString() {
		return isError() ? getErrorText() : super.toString();
	}
}
