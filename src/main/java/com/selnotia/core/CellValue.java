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

	/**
	 * Appends the value as text to out: a text as it is, a number by its number format when it has
	 * one (else as few digits as it needs, 3 not 3.0), a truth value or an error by its name. The
	 * context (a book's, a chart's) is what a number format writes in; none gives plain numbers.
	 */
	public void formatTo(ArrayFormula out, Object context) {
		if (isText()) {
			out.append(text != null ? text.toString() : "");
		} else if (isNumber()) {
			if (getWriter() != null && context instanceof com.selnotia.util.CacheOwner) {
				com.selnotia.util.LocaleInfo formatted = new com.selnotia.util.LocaleInfo();
				getWriter().format((com.selnotia.util.CacheOwner) context, this, formatted);
				out.append(formatted.toString());
			} else {
				double n = getNumber();
				out.append(n == Math.rint(n) && Math.abs(n) < 1e15 ? Long.toString((long) n) : Double.toString(n));
			}
		} else if (isBoolean()) {
			out.append(isTrue() ? "TRUE" : "FALSE");
		} else if (isError()) {
			out.append(getErrorText());
		}
	}

	@Override
	public String toString() {
		return isError() ? getErrorText() : super.toString();
	}
}
