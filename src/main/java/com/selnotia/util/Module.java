package com.selnotia.util;

import com.selnotia.core.Lexer;
import com.selnotia.core.ParseOptions;

import java.util.Locale;

/**
 * The module a workbook lives in: the shared state of one user session (core.Sheet2 is one), its
 * locale, its text scanners and parse settings, and its formatting of values.
 */
public interface Module extends LocaleSettings {

	Locale getLocale();

	boolean isCurrentThread();

	boolean textEquals(String first, String second);

	ParseOptions getParseOptions(int use);

	/** Runs of the module run on one thread, which owns it. */
	default boolean isOwnerThread() {
		return isCurrentThread();
	}

	/** Names compare as the module's locale compares them, case ignored. */
	default boolean namesEqual(String first, String second) {
		return first == null ? second == null : second != null && textEquals(first, second);
	}

	default TextScanner acquireScanner() {
		return new TextScanner(this);
	}

	/** A scanner over the text. */
	default TextScanner acquireScanner(String text) {
		TextScanner scanner = new TextScanner(this);
		scanner.setText(text != null ? text : "");
		return scanner;
	}

	/** A lexer of the module; hand it back with releaseScanner. */
	default Lexer getLexer() {
		return acquireScanner();
	}

	default void releaseScanner(Lexer scanner) {
		scanner.setText("");
	}

	/** How texts are parsed for a use (the use flags of getParseOptions). */
	default ParseContext getParseContext(int flags) {
		return new ParseContext(flags, getParseOptions(flags));
	}

	/** How formulas and names are compiled for a use, as the engine passes it on. */
	default com.selnotia.common.CompileOptions getCompileOptions(int flags) {
		return new com.selnotia.common.CompileOptions(flags, getParseOptions(flags));
	}

	default ParseContext getParseContext(int flags, ParseOptions options) {
		return new ParseContext(flags, options != null ? options : getParseOptions(flags));
	}

	/** Writes a value as the module shows it: numbers in its locale, texts and logicals as they are. */
	default void formatValue(MatrixCell value, TextBuilder out, CalendarSystem style) {
		if (value == null)
			return;
		if (value.isNumber()) {
			double d = value.number;
			String text = d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
			out.append(text.replace('.', java.text.DecimalFormatSymbols.getInstance(getLocale()).getDecimalSeparator()));
		}
		else if (value.isBoolean())
			out.append(value.number != 0 ? "TRUE" : "FALSE");
		else if (value.isText())
			out.append(value.text.toString());
		else if (value.isError())
			out.append(MatrixCell.ERROR_NAMES[value.getErrorCode()]);
	}

	/** Shows a message of the book to the user; a module without a user interface writes it to the log. */
	default void postMessage(String message, Object book) {
		System.err.println(message);
	}

	/** The edition of the library the module runs; the bits tell which features it has. */
	default int getEdition() {
		return 0x7ff800;
	}

	/** The built-in number formats of the module's locale. */
	default Profile getProfile() {
		return Profile.of(getLocale());
	}
}
