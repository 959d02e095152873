package com.selnotia.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A number format: its format code, parsed into sections, and the writing of values with it.
 * A code has up to four sections separated by ';': for positive numbers, negative numbers, zero
 * and text. A section holds literal text ("quoted", \escaped, _ spacing, * fill), colors and
 * conditions in brackets, digit placeholders (0 # ?), the decimal point, thousands separators and
 * scaling commas, percent, exponents, fractions, date and time codes and the text placeholder @.
 * Formats are kept in the book's table by index; the built-in ones keep their index.
 */
public class FormatWriter extends IndexEntry {

	/** The format code as written, or null for General. */
	public TextBuffer formatString;
	/** The index of the format in the book's table. */
	public int index;

	/** The format is one of the file formats' built-in formats, kept under its index. */
	public boolean builtIn;
	private Section[] sections;
	private boolean ready;

	/** One element of a section. */
	private static final class Token {
		static final int LITERAL = 0, DIGITS = 1, DECIMAL = 2, EXPONENT = 3, DATE = 4, TEXT = 5, GENERAL = 6, FRACTION = 7;
		final int kind;
		final String text;

		Token(int kind, String text) {
			this.kind = kind;
			this.text = text;
		}
	}

	/** One section of a format code. */
	private static final class Section {
		final ArrayList tokens = new ArrayList();
		String color;
		String condOp;
		double condValue;
		boolean isDate;
		boolean isText;
		boolean isGeneral;
		boolean hasDigits;
		boolean grouping;
		boolean exponent;
		boolean fraction;
		boolean parentheses;
		boolean ampm;
		int percent;
		int scaleCommas;
		int intZeros;
		int intDigits;
		int decDigits;
		int expDigits;
	}

	public FormatWriter() {
		clear();
	}

	public FormatWriter(int index, boolean builtIn) {
		this.index = index;
		this.builtIn = builtIn;
		String code = BuiltinFormat.formatCode(index);
		if (builtIn && code != null)
			setCode(code);
		else
			clear();
	}

	/** Back to General. */
	public void clear() {
		formatString = null;
		sections = new Section[] { generalSection() };
		ready = true;
	}

	private static Section generalSection() {
		Section s = new Section();
		s.isGeneral = true;
		s.tokens.add(new Token(Token.GENERAL, "General"));
		return s;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	/** The format was parsed and can write values. */
	public boolean isReady() {
		return ready;
	}

	public boolean isPercent() {
		return sections[0].percent > 0;
	}

	/** Some section shows its numbers in a color. */
	public boolean isColored() {
		for (int i = 0; i < sections.length; i++)
			if (sections[i].color != null)
				return true;
		return false;
	}

	/** Negative numbers are shown in parentheses. */
	public boolean hasParentheses() {
		return sections.length > 1 && sections[1].parentheses;
	}

	/** The positive section writes dates or times. */
	public boolean isDate() {
		return sections[0].isDate;
	}

	/**
	 * Reads the format code from the rest of the parser's text; false, and this format unchanged,
	 * when it is not a valid code.
	 */
	public boolean parse(CacheOwner owner, StringParser parser, Object context, CalendarSystem calendar) {
		return setCode(parser.toString());
	}

	public boolean prepare(CacheOwner owner, StringParser parser, Object context, CalendarSystem calendar) {
		return parse(owner, parser, context, calendar);
	}

	public boolean applyPattern(CacheOwner owner, TextBuffer pattern, Object context, CalendarSystem calendar) {
		return setCode(pattern.toString());
	}

	/** Appends the format code. */
	public void appendTo(CacheOwner owner, CalendarSystem calendar, TextBuffer out) {
		out.append(formatString != null ? formatString.toString() : "General");
	}

	/** Writes the code of this format into out. */
	public void format(CacheOwner owner, CalendarSystem calendar, TextBuffer out) {
		appendTo(owner, calendar, out);
	}

	/** A copy of this format, for the copy operation. */
	public Copyable copyFor(CopyInfo copyInfo) {
		return (Copyable) clone(copyInfo);
	}

	public Copyable copyOf(CopyInfo copyInfo) {
		return copyFor(copyInfo);
	}

	@Override
	public String toString() {
		return formatString != null ? formatString.toString() : "General";
	}

	/**
	 * Writes value with this format into out: numbers by their section, text through the text
	 * section, booleans and errors as their names.
	 */
	public void format(CacheOwner owner, MatrixCell value, LocaleInfo out) {
		if (value == null || value.isEmpty())
			return;
		if (value.isText()) {
			Section s = sections.length >= 4 ? sections[3] : sections[0].isText ? sections[0] : null;
			String text = value.text != null ? value.text.toString() : "";
			if (s == null) {
				out.append(text);
				return;
			}
			writeText(s, text, out);
			return;
		}
		if (value.isBoolean()) {
			out.append(value.isTrue() ? "TRUE" : "FALSE");
			return;
		}
		if (value.isError()) {
			out.append(value.getErrorText());
			return;
		}
		writeNumber(owner, value.getNumber(), out);
	}

	/**
	 * The text a cell shows with this format, or with fallback (the book's default number format)
	 * where this format has no code of its own: what a cell keeping its text is given again after
	 * its format changed.
	 */
	public String applyBorder(FormatWriter fallback, MatrixCell cell) {
		FormatWriter f = formatString == null && fallback != null ? fallback : this;
		LocaleInfo out = new LocaleInfo();
		f.format(new CacheOwner(), cell, out);
		return out.toString();
	}

	public void write(CacheOwner owner, MatrixCell value, LocaleInfo out) {
		format(owner, value, out);
	}

	/** The color name of the section that writes number, or null. */
	public String colorFor(double number) {
		return pick(number)[0].color;
	}

	/** The color name of the section that writes a text, or null. */
	public String colorForText() {
		Section s = sections.length >= 4 ? sections[3] : sections[0].isText ? sections[0] : null;
		return s != null ? s.color : null;
	}

	// ---- parsing

	private boolean setCode(String code) {
		Section[] parsed;
		try {
			parsed = parseCode(code);
		}
		catch (RuntimeException e) {
			return false;
		}
		if (parsed == null)
			return false;
		sections = parsed;
		formatString = code.equalsIgnoreCase("General") ? null : new TextBuffer(code);
		ready = true;
		return true;
	}

	private static Section[] parseCode(String code) {
		if (code == null || code.length() == 0 || code.equalsIgnoreCase("General"))
			return new Section[] { generalSection() };
		ArrayList list = new ArrayList();
		Section s = new Section();
		StringBuilder literal = new StringBuilder();
		int n = code.length();
		int i = 0;
		boolean afterDecimal = false;
		boolean inExponent = false;
		while (i < n) {
			char c = code.charAt(i);
			if (c == ';') {
				flush(s, literal);
				finish(s);
				list.add(s);
				s = new Section();
				afterDecimal = inExponent = false;
				i++;
				continue;
			}
			if (c == '"') {
				int end = code.indexOf('"', i + 1);
				if (end < 0)
					return null;
				literal.append(code, i + 1, end);
				i = end + 1;
				continue;
			}
			if (c == '\\') {
				if (i + 1 < n)
					literal.append(code.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == '_') {
				literal.append(' ');
				i += 2;
				continue;
			}
			if (c == '*') {
				i += 2;
				continue;
			}
			if (c == '[') {
				int end = code.indexOf(']', i);
				if (end < 0)
					return null;
				String b = code.substring(i + 1, end);
				i = end + 1;
				String lower = b.toLowerCase(Locale.ROOT);
				if (lower.matches("h+|m+|s+")) {
					flush(s, literal);
					s.tokens.add(new Token(Token.DATE, "[" + lower + "]"));
					s.isDate = true;
				}
				else if (b.startsWith("$")) {
					int dash = b.indexOf('-');
					literal.append(dash >= 0 ? b.substring(1, dash) : b.substring(1));
				}
				else if (b.length() > 0 && "<>=".indexOf(b.charAt(0)) >= 0) {
					int k = 1;
					while (k < b.length() && "<>=".indexOf(b.charAt(k)) >= 0)
						k++;
					s.condOp = b.substring(0, k);
					s.condValue = Double.parseDouble(b.substring(k).trim());
				}
				else
					s.color = b;
				continue;
			}
			if (c == '@') {
				flush(s, literal);
				s.tokens.add(new Token(Token.TEXT, "@"));
				s.isText = true;
				i++;
				continue;
			}
			if (code.regionMatches(true, i, "General", 0, 7)) {
				flush(s, literal);
				s.tokens.add(new Token(Token.GENERAL, "General"));
				s.isGeneral = true;
				i += 7;
				continue;
			}
			if (code.regionMatches(true, i, "AM/PM", 0, 5) || code.regionMatches(true, i, "A/P", 0, 3)) {
				int len = code.regionMatches(true, i, "AM/PM", 0, 5) ? 5 : 3;
				flush(s, literal);
				s.tokens.add(new Token(Token.DATE, code.substring(i, i + len)));
				s.isDate = true;
				s.ampm = true;
				i += len;
				continue;
			}
			if ((c == 'E' || c == 'e') && i + 1 < n && (code.charAt(i + 1) == '+' || code.charAt(i + 1) == '-') && s.hasDigits) {
				flush(s, literal);
				s.tokens.add(new Token(Token.EXPONENT, code.substring(i, i + 2)));
				s.exponent = true;
				inExponent = true;
				i += 2;
				continue;
			}
			char lc = Character.toLowerCase(c);
			if (lc == 'y' || lc == 'm' || lc == 'd' || lc == 'h' || lc == 's' || lc == 'e' || lc == 'g' || lc == 'b') {
				int k = i;
				while (k < n && Character.toLowerCase(code.charAt(k)) == lc)
					k++;
				flush(s, literal);
				s.tokens.add(new Token(Token.DATE, code.substring(i, k).toLowerCase(Locale.ROOT)));
				s.isDate = true;
				i = k;
				continue;
			}
			if (c == '0' || c == '#' || c == '?') {
				if (s.isDate && c == '0') {
					// fractions of seconds after a decimal point
					int k = i;
					while (k < n && code.charAt(k) == '0')
						k++;
					// the token writes its decimal point: the one before it is not written again as text
					if (literal.length() > 0 && literal.charAt(literal.length() - 1) == '.')
						literal.setLength(literal.length() - 1);
					flush(s, literal);
					s.tokens.add(new Token(Token.DATE, "." + code.substring(i, k)));
					i = k;
					continue;
				}
				int k = i;
				while (k < n && (code.charAt(k) == '0' || code.charAt(k) == '#' || code.charAt(k) == '?'
						|| (code.charAt(k) == ',' && !afterDecimal && !inExponent && k + 1 < n && "0#?".indexOf(code.charAt(k + 1)) >= 0)))
					k++;
				String digits = code.substring(i, k);
				flush(s, literal);
				if (k < n && code.charAt(k) == '/' && !afterDecimal) {
					// a fraction: numerator / denominator
					int d = k + 1;
					while (d < n && (Character.isDigit(code.charAt(d)) || code.charAt(d) == '#' || code.charAt(d) == '?'))
						d++;
					String denominator = code.substring(k + 1, d);
					String whole = null;
					for (int t = s.tokens.size() - 1; t >= 0; t--) {
						Token tk = (Token) s.tokens.get(t);
						if (tk.kind == Token.DIGITS) {
							whole = tk.text;
							break;
						}
					}
					s.tokens.add(new Token(Token.FRACTION, (whole != null ? whole : "") + "|" + digits + "|" + denominator));
					s.fraction = true;
					s.hasDigits = true;
					i = d;
					continue;
				}
				s.hasDigits = true;
				if (inExponent) {
					s.expDigits += digits.length();
					s.tokens.add(new Token(Token.DIGITS, digits));
				}
				else if (afterDecimal) {
					s.decDigits += digits.replace(",", "").length();
					s.tokens.add(new Token(Token.DIGITS, digits));
				}
				else {
					if (digits.indexOf(',') >= 0)
						s.grouping = true;
					String plain = digits.replace(",", "");
					s.intDigits += plain.length();
					for (int z = 0; z < plain.length(); z++)
						if (plain.charAt(z) == '0')
							s.intZeros++;
					s.tokens.add(new Token(Token.DIGITS, plain));
				}
				i = k;
				// trailing commas scale by a thousand each, after the decimals too (0.0,, in millions)
				while (i < n && code.charAt(i) == ',' && !inExponent) {
					s.scaleCommas++;
					i++;
				}
				continue;
			}
			if (c == '.' && !s.isDate) {
				flush(s, literal);
				s.tokens.add(new Token(Token.DECIMAL, "."));
				afterDecimal = true;
				i++;
				continue;
			}
			if (c == '%')
				s.percent++;
			if (c == '(')
				s.parentheses = true;
			literal.append(c);
			i++;
		}
		flush(s, literal);
		finish(s);
		list.add(s);
		if (list.size() > 4)
			return null;
		return (Section[]) list.toArray(new Section[list.size()]);
	}

	private static void flush(Section s, StringBuilder literal) {
		if (literal.length() > 0) {
			s.tokens.add(new Token(Token.LITERAL, literal.toString()));
			literal.setLength(0);
		}
	}

	/** Tells minutes from months: m after an hour or before a second is minutes. */
	private static void finish(Section s) {
		int last = -1;
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			if (tk.kind != Token.DATE)
				continue;
			if (tk.text.charAt(0) == 'm' && tk.text.length() <= 2) {
				boolean afterHour = last >= 0 && ((Token) s.tokens.get(last)).text.matches("\\[?h+\\]?");
				boolean beforeSecond = false;
				for (int u = t + 1; u < s.tokens.size(); u++) {
					Token next = (Token) s.tokens.get(u);
					if (next.kind == Token.DATE && !next.text.startsWith(".")) {
						beforeSecond = next.text.matches("\\[?s+\\]?");
						break;
					}
				}
				if (afterHour || beforeSecond)
					s.tokens.set(t, new Token(Token.DATE, tk.text.length() == 1 ? "n" : "nn"));
			}
			last = t;
		}
	}

	// ---- writing

	/** The section for number, and the number it writes (the absolute value for a negative section). */
	private Section[] pick(double number) {
		Section[] r = new Section[1];
		if (sections[0].condOp != null || (sections.length > 1 && sections[1].condOp != null)) {
			for (int i = 0; i < sections.length && i < 3; i++) {
				Section s = sections[i];
				if (s.condOp == null || test(s.condOp, number, s.condValue)) {
					r[0] = s;
					return r;
				}
			}
			r[0] = sections[sections.length - 1];
			return r;
		}
		if (sections.length == 1 || number > 0 || (number == 0 && sections.length < 3))
			r[0] = sections[0].isText && sections.length == 1 ? generalSection() : sections[0];
		else if (number < 0)
			r[0] = sections[1];
		else
			r[0] = sections[2];
		return r;
	}

	private static boolean test(String op, double a, double b) {
		switch (op) {
			case "<": return a < b;
			case "<=": return a <= b;
			case ">": return a > b;
			case ">=": return a >= b;
			case "<>": return a != b;
			default: return a == b;
		}
	}

	private void writeNumber(CacheOwner owner, double number, LocaleInfo out) {
		Section s = pick(number)[0];
		boolean negativeSection = s != sections[0] && sections.length > 1 && s == sections[1] && sections[1].condOp == null;
		double value = negativeSection ? Math.abs(number) : number;
		if (s.isGeneral && s.tokens.size() == 1) {
			out.append(MatrixCell.formatGeneral(value));
			return;
		}
		if (s.isDate) {
			writeDate(owner, s, value, out);
			return;
		}
		if (s.isText && !s.hasDigits) {
			writeText(s, MatrixCell.formatGeneral(value), out);
			return;
		}
		if (!s.hasDigits) {
			if (value < 0 && !negativeSection)
				out.append('-');
			for (int t = 0; t < s.tokens.size(); t++) {
				Token tk = (Token) s.tokens.get(t);
				if (tk.kind == Token.GENERAL)
					out.append(MatrixCell.formatGeneral(Math.abs(value)));
				else if (tk.kind == Token.LITERAL)
					out.append(tk.text);
			}
			return;
		}
		for (int p = 0; p < s.percent; p++)
			value *= 100;
		for (int p = 0; p < s.scaleCommas; p++)
			value /= 1000;
		boolean negative = value < 0;
		value = Math.abs(value);

		String intText, decText = "", expText = "";
		String fracText = null;
		if (s.exponent) {
			int exp = 0;
			if (value != 0) {
				int intPlaces = Math.max(s.intDigits, 1);
				exp = (int) Math.floor(Math.log10(value)) - (intPlaces - 1);
				if (intPlaces > 1 && s.intZeros < intPlaces)
					exp = (int) Math.floor(Math.floor(Math.log10(value)) / intPlaces) * intPlaces;
				value = value / Math.pow(10, exp);
			}
			BigDecimal m = shown(value).setScale(s.decDigits, RoundingMode.HALF_UP);
			if (m.compareTo(BigDecimal.TEN.pow(Math.max(s.intDigits, 1))) >= 0) {
				m = m.movePointLeft(1).setScale(s.decDigits, RoundingMode.HALF_UP);
				exp++;
			}
			String[] parts = m.toPlainString().split("\\.");
			intText = parts[0];
			decText = parts.length > 1 ? parts[1] : "";
			expText = Integer.toString(Math.abs(exp));
			while (expText.length() < s.expDigits)
				expText = "0" + expText;
			expText = (exp < 0 ? "-" : "") + expText;
		}
		else if (s.fraction) {
			Token ft = null;
			for (int t = 0; t < s.tokens.size(); t++)
				if (((Token) s.tokens.get(t)).kind == Token.FRACTION)
					ft = (Token) s.tokens.get(t);
			String[] f = ft.text.split("\\|", -1);
			boolean hasWhole = f[0].length() > 0;
			double whole = hasWhole ? Math.floor(value) : 0;
			double rest = value - whole;
			long[] nd = fraction(rest, f[2]);
			if (nd[0] == nd[1] && nd[1] != 0 && hasWhole) {
				whole += 1;
				nd[0] = 0;
			}
			intText = hasWhole && (whole != 0 || nd[0] == 0) ? Long.toString((long) whole) : "";
			fracText = nd[0] == 0 && hasWhole ? "" : padded(nd[0], f[1], true) + "/" + padded(nd[1], f[2], false);
		}
		else {
			BigDecimal d = shown(value).setScale(s.decDigits, RoundingMode.HALF_UP);
			String[] parts = d.toPlainString().split("\\.");
			intText = parts[0];
			decText = parts.length > 1 ? parts[1] : "";
		}
		if (negative && !negativeSection && !isZero(intText, decText, fracText))
			out.append('-');
		if (fracText != null) {
			boolean wholeWritten = false;
			for (int t = 0; t < s.tokens.size(); t++) {
				Token tk = (Token) s.tokens.get(t);
				if (tk.kind == Token.FRACTION)
					out.append(fracText);
				else if (tk.kind == Token.DIGITS && !wholeWritten) {
					out.append(intText);
					wholeWritten = true;
				}
				else if (tk.kind == Token.LITERAL)
					out.append(tk.text);
			}
			return;
		}
		// integer digits
		if (intText.equals("0") && s.intZeros == 0)
			intText = "";
		StringBuilder intOut = new StringBuilder(intText);
		while (intOut.length() < s.intZeros)
			intOut.insert(0, '0');
		String integer = intOut.toString();
		if (s.grouping && integer.length() > 3) {
			char sep = owner != null ? owner.getCalendarSystem().numberSymbols.group : ',';
			StringBuilder g = new StringBuilder();
			for (int k = 0; k < integer.length(); k++) {
				if (k > 0 && (integer.length() - k) % 3 == 0)
					g.append(sep);
				g.append(integer.charAt(k));
			}
			integer = g.toString();
		}
		// decimals: '#' drops trailing zeros, '?' writes them as spaces
		String decPattern = decimalPattern(s);
		StringBuilder dec = new StringBuilder(decText);
		for (int k = dec.length() - 1; k >= 0; k--) {
			char p = decPattern.charAt(k);
			if (dec.charAt(k) != '0' || p == '0')
				break;
			if (p == '#')
				dec.setLength(k);
			else
				dec.setCharAt(k, ' ');
		}
		char point = owner != null ? owner.getCalendarSystem().numberSymbols.decimal : '.';
		boolean intWritten = false;
		int intPos = 0;
		boolean decWritten = false;
		boolean expWritten = false;
		boolean seenExponent = false;
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			switch (tk.kind) {
				case Token.LITERAL:
					out.append(tk.text);
					break;
				case Token.DIGITS:
					if (seenExponent) {
						if (!expWritten)
							out.append(expText);
						expWritten = true;
					}
					else if (!intWritten) {
						// placeholders split by text (000-0000) take the digits from the right
						String full = padSpaces(integer, s);
						int cut = Math.max(intPos, full.length() - placesAfter(s, t));
						out.append(full.substring(intPos, cut));
						intPos = cut;
						intWritten = cut == full.length();
					}
					else if (!decWritten) {
						out.append(dec.toString());
						decWritten = true;
					}
					break;
				case Token.DECIMAL:
					if (!intWritten) {
						out.append(padSpaces(integer, s).substring(intPos));
						intWritten = true;
					}
					out.append(point);
					if (s.decDigits == 0 || t + 1 >= s.tokens.size() || ((Token) s.tokens.get(t + 1)).kind != Token.DIGITS) {
						out.append(dec.toString());
						decWritten = true;
					}
					break;
				case Token.EXPONENT:
					out.append('E');
					if (tk.text.charAt(1) == '+' && !expText.startsWith("-"))
						out.append('+');
					seenExponent = true;
					break;
				case Token.TEXT:
					break;
				case Token.GENERAL:
					out.append(MatrixCell.formatGeneral(value));
					break;
				default:
					break;
			}
		}
	}

	/** The number as the spreadsheet rounds it, to 15 significant digits (2.675 is 2.675, not 2.67499...). */
	private static BigDecimal shown(double value) {
		return new BigDecimal(value).round(new MathContext(15, RoundingMode.HALF_UP));
	}

	private static boolean isZero(String intText, String decText, String fracText) {
		if (fracText != null)
			return fracText.length() == 0 && intText.replace("0", "").length() == 0;
		return (intText + decText).replace("0", "").length() == 0;
	}

	/** A fraction's numerator (left) or denominator as wide as its placeholders: ? a space, a numerator's 0 a zero. */
	private static String padded(long value, String pattern, boolean left) {
		String t = Long.toString(value);
		char fill = pattern.indexOf('?') >= 0 ? ' ' : left && pattern.indexOf('0') >= 0 ? '0' : 0;
		while (fill != 0 && t.length() < pattern.length())
			t = left ? fill + t : t + fill;
		return t;
	}

	/** The integer placeholders of the tokens after token t. */
	private static int placesAfter(Section s, int t) {
		int n = 0;
		for (int u = t + 1; u < s.tokens.size(); u++) {
			Token tk = (Token) s.tokens.get(u);
			if (tk.kind == Token.DECIMAL || tk.kind == Token.EXPONENT)
				break;
			if (tk.kind == Token.DIGITS)
				n += tk.text.length();
		}
		return n;
	}

	private static String padSpaces(String integer, Section s) {
		int questions = 0;
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			if (tk.kind == Token.DIGITS) {
				for (int k = 0; k < tk.text.length(); k++)
					if (tk.text.charAt(k) == '?')
						questions++;
				break;
			}
		}
		StringBuilder b = new StringBuilder(integer);
		while (b.length() < s.intZeros + questions)
			b.insert(0, ' ');
		return b.toString();
	}

	private static String decimalPattern(Section s) {
		StringBuilder b = new StringBuilder();
		boolean after = false;
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			if (tk.kind == Token.DECIMAL)
				after = true;
			else if (tk.kind == Token.EXPONENT)
				break;
			else if (after && tk.kind == Token.DIGITS)
				b.append(tk.text);
		}
		while (b.length() < s.decDigits)
			b.append('0');
		return b.toString();
	}

	/** The nearest fraction to value with the denominator the pattern allows. */
	private static long[] fraction(double value, String denominator) {
		if (denominator.length() > 0 && Character.isDigit(denominator.charAt(0))) {
			long d = Long.parseLong(denominator);
			return new long[] { Math.round(value * d), d };
		}
		long maxDen = (long) Math.pow(10, Math.max(denominator.length(), 1)) - 1;
		long bestN = 0, bestD = 1;
		double bestErr = Math.abs(value);
		for (long d = 1; d <= maxDen; d++) {
			long n = Math.round(value * d);
			double err = Math.abs(value - (double) n / d);
			if (err < bestErr - 1e-12) {
				bestErr = err;
				bestN = n;
				bestD = d;
			}
		}
		return new long[] { bestN, bestD };
	}

	private static void writeText(Section s, String text, LocaleInfo out) {
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			if (tk.kind == Token.TEXT || tk.kind == Token.GENERAL)
				out.append(text);
			else if (tk.kind == Token.LITERAL)
				out.append(tk.text);
		}
	}

	/** Writes serial, a day count in the 1900 date system, with the date and time codes of s. */
	private static void writeDate(CacheOwner owner, Section s, double serial, LocaleInfo out) {
		if (serial < 0) {
			out.append("#######");
			return;
		}
		int fracDigits = 0;
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			if (tk.kind == Token.DATE && tk.text.startsWith("."))
				fracDigits = Math.max(fracDigits, tk.text.length() - 1);
		}
		double scale = Math.pow(10, fracDigits);
		long units = Math.round(serial * 86400 * scale);
		long days = units / (long) (86400 * scale);
		long dayUnits = units - days * (long) (86400 * scale);
		long totalSeconds = dayUnits / (long) scale;
		long fraction = dayUnits % (long) scale;
		int hour = (int) (totalSeconds / 3600), minute = (int) (totalSeconds / 60 % 60), second = (int) (totalSeconds % 60);
		int[] ymd = civil(days);
		int weekday = (int) ((days + 6) % 7);
		DateFormatSymbols names = DateFormatSymbols.getInstance(owner != null ? owner.getLocale() : Locale.US);
		for (int t = 0; t < s.tokens.size(); t++) {
			Token tk = (Token) s.tokens.get(t);
			if (tk.kind == Token.LITERAL) {
				out.append(tk.text);
				continue;
			}
			if (tk.kind != Token.DATE)
				continue;
			String code = tk.text;
			int len = code.length();
			switch (code.charAt(0)) {
				case 'y':
					out.append(len <= 2 ? pad(ymd[0] % 100, 2) : Integer.toString(ymd[0]));
					break;
				case 'm':
					if (len == 1)
						out.append(ymd[1]);
					else if (len == 2)
						out.append(pad(ymd[1], 2));
					else if (len == 3)
						out.append(names.getShortMonths()[ymd[1] - 1]);
					else if (len == 5)
						out.append(names.getMonths()[ymd[1] - 1].substring(0, 1));
					else
						out.append(names.getMonths()[ymd[1] - 1]);
					break;
				case 'd':
					if (len == 1)
						out.append(ymd[2]);
					else if (len == 2)
						out.append(pad(ymd[2], 2));
					else if (len == 3)
						out.append(names.getShortWeekdays()[weekday + 1]);
					else
						out.append(names.getWeekdays()[weekday + 1]);
					break;
				case 'h': {
					int h = hour;
					if (s.ampm)
						h = h % 12 == 0 ? 12 : h % 12;
					out.append(len >= 2 ? pad(h, 2) : Integer.toString(h));
					break;
				}
				case 'n':
					out.append(len >= 2 ? pad(minute, 2) : Integer.toString(minute));
					break;
				case 's':
					out.append(len >= 2 ? pad(second, 2) : Integer.toString(second));
					break;
				case '.':
					out.append('.');
					out.append(pad((int) fraction, fracDigits));
					break;
				case '[': {
					char unit = code.charAt(1);
					long v = unit == 'h' ? days * 24 + hour : unit == 'm' ? (days * 24 + hour) * 60 + minute
							: ((days * 24 + hour) * 60 + minute) * 60 + second;
					out.append(pad((int) v, len - 2));
					break;
				}
				case 'a':
				case 'A':
					if (code.length() == 5)
						out.append(hour < 12 ? (code.charAt(0) == 'a' ? "am" : "AM") : (code.charAt(0) == 'a' ? "pm" : "PM"));
					else
						out.append(hour < 12 ? code.charAt(0) : code.charAt(2));
					break;
				case 'e':
					out.append(ymd[0]);
					break;
				case 'b':
					out.append(len <= 2 ? pad((ymd[0] + 543) % 100, 2) : Integer.toString(ymd[0] + 543));
					break;
				default:
					break;
			}
		}
	}

	private static String pad(int value, int width) {
		String s = Integer.toString(value);
		while (s.length() < width)
			s = "0" + s;
		return s;
	}

	/**
	 * Year, month and day of a day count in the 1900 date system, which counts the 29th of
	 * February 1900 that the Gregorian calendar lacks: day 60 is that day.
	 */
	private static int[] civil(long days) {
		if (days == 0)
			return new int[] { 1900, 1, 0 };
		if (days == 60)
			return new int[] { 1900, 2, 29 };
		java.time.LocalDate base = java.time.LocalDate.of(1899, 12, days < 60 ? 31 : 30);
		java.time.LocalDate d = base.plusDays(days);
		return new int[] { d.getYear(), d.getMonthValue(), d.getDayOfMonth() };
	}
}
