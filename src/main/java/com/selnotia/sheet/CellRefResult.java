package com.selnotia.sheet;

import com.selnotia.core.Lexer;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

/**
 * What an entry typed into a cell was read as: a formula, or a value (a number, a date, a
 * logical, an error or a text) with the number format it was typed in (refInfo[0], -1 for none),
 * quoted text (a leading apostrophe), or text over several lines.
 */
public class CellRefResult {
	/** The compiled formula, or null for a value. */
	public CellAnchor formula;

	/** The formula when the entry is a reference to cells (A1:B5, Sheet1!A1); else null. */
	public CellAnchor getAnchor() {
		return formula != null && formula.fillSpan(new CellSpan()) ? formula : null;
	}
	/** The value of an entry that is no formula. */
	public final MatrixCell value = new MatrixCell();
	/** refInfo[0]: the number format the entry implies, -1 for none. */
	public final short[] refInfo = {-1};
	/** The entry began with an apostrophe: it is text whatever it reads like. */
	public boolean quoted;
	/** The text holds line breaks: its cell wraps. */
	public boolean multiLine;
	/** The rich-text marks of a text entry, or null. */
	public ParagraphMarks marks;
	/** The entry's text, read as a value or loaded as text. */
	public final Tokens tokens = new Tokens();

	/** Reads the text of an entry into the result's value. */
	public final class Tokens {
		private boolean loaded;

		/**
		 * Reads the lexer's text as a number, a percentage, a date or time, a logical or an error,
		 * with the number format it implies in refInfo[0]; false, and nothing read, for any other
		 * text.
		 */
		public boolean tryParse(com.selnotia.core.BookContext parser, Lexer lexer, short[] refInfo) {
			String text = lexer.toString().trim();
			MatrixCell v = new MatrixCell();
			if (text.isEmpty())
				return false;
			// a date or time the book's date patterns read (1/2, Jan 2024), with the built-in format of its pattern;
			// where the value read below differs (36:00 read as minutes there), that value stands
			short[] format = {-1};
			com.selnotia.util.ExcelDate date = new com.selnotia.util.ExcelDate();
			com.selnotia.util.StringParser p = parser.getParser(text);
			boolean isDate = MatrixCell.parseNumberText(text) == null && date.parse(parser, p, format) && date.updateSerial();
			parser.releaseParser(p);
			if (v.parseValue(text))
				isDate &= v.isNumber() && Math.abs(v.number - date.serial) < 1e-9;
			else if (isDate)
				v.setNumber(date.serial);
			else
				return false;
			value.assign(v);
			loaded = true;
			if (v.isNumber())
				refInfo[0] = isDate ? format[0] : impliedFormat(text);
			return true;
		}

		/** Takes the lexer's text as it is, as a text value. */
		public void load(Lexer lexer) {
			lexer.rewind();
			String text = lexer.toString();
			if (quoted && text.startsWith("'"))
				text = text.substring(1);
			if (text.isEmpty())
				value.setEmpty();
			else
				value.setText(text);
			loaded = true;
		}

		public boolean isEmpty() {
			return !loaded || value.isEmpty();
		}
	}

	/**
	 * The built-in number format a typed number implies: 9 or 10 for a percentage, 11 for an
	 * exponent, 5 or 7 for a currency amount, 14 for a date, 20/21 for a time (18/19 with AM/PM), 22 for both, 3/4 for
	 * thousands separators; -1 for a plain number.
	 */
	static short impliedFormat(String text) {
		boolean date = text.indexOf('/') > 0 || text.matches("\\d{4}-\\d{1,2}-.*")
				|| text.matches("(?i).*[a-z]{3,}.*\\d.*") && !text.matches("(?i).*e[+-]?\\d+$");
		boolean time = text.indexOf(':') > 0;
		if (date && time)
			return 22;
		if (date)
			return 14;
		// hours past a day ([h]:mm:ss): h:mm would show 36:00 as 12:00
		if (time && text.matches("(\\d{3,}|2[4-9]|[3-9]\\d):.*"))
			return 46;
		if (time)
			return (short) ((text.split(":").length > 2 ? 21 : 20) - (text.matches("(?i).*[ap]m$") ? 2 : 0));
		if (text.endsWith("%") || text.endsWith("%)"))
			return (short) (text.indexOf('.') >= 0 ? 10 : 9);
		if (text.matches("(?i)[-+]?[0-9.,]+e[+-]?[0-9]+"))
			return 11;
		if (text.startsWith("$") || text.startsWith("-$") || text.startsWith("($"))
			return (short) (text.indexOf('.') >= 0 ? 7 : 5);
		if (text.indexOf(',') > 0)
			return (short) (text.indexOf('.') >= 0 ? 4 : 3);
		return -1;
	}

	public void clear() {
		formula = null;
		value.setEmpty();
		refInfo[0] = -1;
		quoted = false;
		multiLine = false;
		marks = null;
		tokens.loaded = false;
	}

	public void setFormula(CellAnchor formula) {
		this.formula = formula;
	}

	public MatrixCell getValue() {
		return value;
	}

	/** The number format the entry was typed in, or -1. */
	public short getFormatIndex() {
		return refInfo[0];
	}

	/** The entry is a value, not a formula. */
	public boolean isPlainValue() {
		return formula == null;
	}

	/** A text over several lines: its cell wraps. */
	public boolean needsWrap() {
		return formula == null && multiLine;
	}

	/** Gives the cell the entry: its formula, or its value with the text's marks. */
	public void applyTo(Cell cell) {
		if (formula != null) {
			cell.setFormula(formula);
		} else {
			cell.setFormula(null);
			cell.assign(value);
			cell.setMarks(value.isText() ? marks : null);
		}
	}

	/** The value as text, as a formula's result would be written. */
	public void writeResult(TextBuffer out) {
		new SheetResult(value).writeResult(out);
	}
}
