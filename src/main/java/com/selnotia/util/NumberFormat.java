package com.selnotia.util;

/**
 * A number format of a book as its format table keeps it: a FormatWriter with the category it
 * was made for.
 */
public class NumberFormat extends FormatWriter implements com.selnotia.core.CellFormat, com.selnotia.core.ShapeStyle {

	/** The category the format is listed under (number, currency, date...) and its place there. */
	public int category;
	/** The id of the format in the file formats' numbering. */
	public int formatId;

	public NumberFormat(int category, boolean builtIn) {
		super(category, builtIn);
		this.category = category;
	}

	/** The blank a copy of a format is made in (BaseEntry.newInstance); the copy takes its fields. */
	NumberFormat() {
		this(0, false);
	}

	public int getCategory() {
		return category;
	}

	/** Number formats are the same when their codes are (0); any other object differs (1). */
	@Override
	public int compare(Constraint o) {
		return o instanceof FormatWriter && o.toString().equals(toString()) ? 0 : 1;
	}

	/** The format code, as a user types it ("General" for none). */
	public String getFormatString() {
		return formatString != null ? formatString.toString() : "General";
	}

	/** Sets the format code; a code that is not valid fails (code 2). */
	public void setFormatString(String code) throws XlsException {
		if (!setFormatCode(code))
			throw new XlsException((short) 2);
	}

	/** Takes the code parser reads; the colors the code names are those of palette. */
	public boolean parse(CacheOwner owner, StringParser parser, Object context, com.selnotia.graphics.Palette palette) {
		return parse(owner, parser, context, (CalendarSystem) null);
	}

	/** Sets the format code; false, and the format unchanged, when the code is not valid. */
	public boolean setFormatCode(String code) {
		return applyPattern(null, new TextBuffer(code), null, null);
	}

	/** Reads the format code in the module's locale; false, and the format unchanged, when it is not valid. */
	public boolean compile(Module module, TextBuffer code, Object context, ParseContext parse) {
		return applyPattern(null, code, null, null);
	}

	/**
	 * The kind of values the format shows, as the book's format categories number them (their low
	 * byte): 0 General, 1 number, 2 currency, 3 date, 4 time, 5 percent, 6 fraction, 7 scientific,
	 * 8 text; 9 for a format whose code could not be read.
	 */
	public int getType() {
		if (formatString == null)
			return 0;
		String code = formatString.toString().replaceAll("\"[^\"]*\"|\\\\.|\\[[^\\]]*\\]", "");
		if (code.trim().isEmpty())
			return 9;
		if (code.equalsIgnoreCase("General"))
			return 0;
		if (code.equals("@"))
			return 8;
		if (code.matches("(?i).*[dy].*") || code.matches("(?i).*m{3,}.*"))
			return 3;
		if (code.matches("(?i).*[hs].*") || code.indexOf(':') >= 0)
			return 4;
		if (code.indexOf('%') >= 0)
			return 5;
		if (code.matches("(?i).*e[+-].*"))
			return 7;
		if (code.indexOf('/') >= 0)
			return 6;
		if (code.indexOf('$') >= 0 || code.indexOf('\u20ac') >= 0 || code.indexOf('\u00a3') >= 0
				|| formatString.toString().replaceAll("\"[^\"]*\"|\\\\.", "").matches("(?s).*\\[\\$[^\\]\\-][^\\]]*\\].*"))
			return 2;
		return 1;
	}

	/** The format shows a time of day. */
	public boolean hasTime() {
		return getType() == 4 || formatString != null && formatString.toString()
				.replaceAll("\"[^\"]*\"|\\\\.|\\[(?![hHmMsS]+\\])[^\\]]*\\]", "").matches("(?is).*[hs]+.*");
	}

	/**
	 * Takes a value typed into a cell of this format: a cell formatted as text keeps the entry as
	 * text, as it was typed.
	 */
	public void applyTo(CacheOwner context, MatrixCell cell) {
		if (getType() == 8 && cell.isNumber()) {
			double v = cell.number;
			cell.setText(v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v));
		}
	}

	/** The format shows dates (or times). */
	public boolean isDateFormat() {
		return isDate();
	}

	/** Appends the format code, as the files write it. */
	public void toPattern(Object context, Object options, com.selnotia.core.ArrayFormula out) {
		out.append(toString());
	}
}
