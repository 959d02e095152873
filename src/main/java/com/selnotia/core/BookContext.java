package com.selnotia.core;

import com.selnotia.util.CalendarSystem;
import com.selnotia.util.CacheOwner;

/**
 * The context of one workbook: the locale and parse settings of its module, the lexers formula
 * and value texts are read with, and the formatting of numbers; the book's calculations check it
 * for cancellation.
 */
public class BookContext extends CacheOwner {
	private final DocumentBase book;
	private volatile boolean cancelled;
	/** The language and the number style of the module, as the settings of the book read them. */
	public int languageId;
	public CalendarSystem numberFormat;

	public BookContext(DocumentBase book) {
		super(0, java.util.Locale.getDefault());
		this.book = book;
		takeSettings();
	}

	private void takeSettings() {
		ParseOptions options = getParseOptions();
		languageId = options.language;
		numberFormat = options.numberFormat;
	}

	/** The module of the book, which may change while the book lives. */
	public com.selnotia.util.Module getModule() {
		return book != null ? book.getModule() : null;
	}

	@Override
	public java.util.Locale getLocale() {
		com.selnotia.util.Module module = getModule();
		return module != null ? module.getLocale() : super.getLocale();
	}

	/** The palette the colors of the book's texts and formats are read in (the book's). */
	public com.selnotia.graphics.Palette getPalette(int use) {
		return book != null ? book.getPalette() : new com.selnotia.graphics.Palette();
	}

	/** The parse options of a use (formula entry, file formats...). */
	public ParseOptions getOptions(int use) {
		com.selnotia.util.Module module = getModule();
		return module != null ? module.getParseOptions(use) : new ParseOptions(this);
	}

	// ---- the texts of page headers and footers, as the printers read them

	private TextScanner freeScanner;

	/** A scanner over text; hand it back with releaseScanner. */
	public TextScanner acquireScanner(String text) {
		TextScanner scanner = freeScanner != null ? freeScanner : new TextScanner();
		freeScanner = null;
		scanner.setText(text);
		return scanner;
	}

	public void releaseScanner(TextScanner scanner) {
		freeScanner = scanner;
	}

	/** A lexer over text; hand it back with close. */
	public Lexer open(String text) {
		return getLexer(text);
	}

	public void close(Lexer lexer) {
		releaseLexer(lexer);
	}

	/** The regional settings of the book: those of its locale. */
	public BookContext getRegionalSettings() {
		return this;
	}

	/** The settings numbers and times of the book are written with. */
	public BookContext getSettings() {
		return this;
	}

	/**
	 * The built-in number format of times in the book's locale: with seconds when longFormat (21),
	 * as a cell's edit text has them, or hours and minutes only (20), as the &T of a header; in a
	 * locale with a 12 hour clock, 19 and 18.
	 */
	public int getTimeFormatIndex(boolean longFormat) {
		java.text.DateFormat format = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT, getLocale());
		boolean twelveHours = format instanceof java.text.SimpleDateFormat && ((java.text.SimpleDateFormat) format).toPattern().indexOf('a') >= 0;
		return twelveHours ? (longFormat ? 19 : 18) : (longFormat ? 21 : 20);
	}

	/** The date and time formats of the book's locale: this context's. */
	public BookContext getDateFormats() {
		return this;
	}

	/** The format of the time part of a date and time; the time format of getTimeFormatIndex. */
	public int getDateTimeFormat(boolean longFormat) {
		return getTimeFormatIndex(longFormat);
	}

	public int getTimeFormat(boolean longFormat) {
		return getTimeFormatIndex(longFormat);
	}

	public ParseOptions getParseOptions(int use) {
		return getOptions(use);
	}

	public ParseOptions getParseOptions() {
		return getOptions(0);
	}

	/** The symbols numbers are read and shown with: the parse options of the module's locale. */
	public ParseOptions getSymbols() {
		return getOptions(0);
	}

	/** A lexer over the text; hand it back with releaseLexer. */
	public Lexer getLexer(ArrayFormula text) {
		Lexer lexer = new Lexer(this);
		lexer.reset(text);
		return lexer;
	}

	public Lexer getLexer(String text) {
		Lexer lexer = new Lexer(this);
		lexer.setText(text);
		return lexer;
	}

	/** Gives back a lexer got from getLexer. */
	public void release(Lexer lexer) {
		releaseLexer(lexer);
	}

	public void releaseLexer(Lexer lexer) {
		lexer.setText("");
	}

	/** Writes a number as the calendar system (its decimal symbol and grouping) shows it. */
	public void formatNumber(double value, ArrayFormula target, CalendarSystem style) {
		String text = value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value)
				: Double.toString(value);
		if (style != null && style.numberSymbols != null)
			text = text.replace('.', style.numberSymbols.decimal);
		target.append(text);
	}

	/** Stops the calculation that runs: the next check throws. */
	public void cancel() {
		cancelled = true;
	}

	/** Throws when the calculation was cancelled, and clears the request. */
	public void checkCancelled() throws InterruptedException {
		if (cancelled || Thread.currentThread().isInterrupted()) {
			cancelled = false;
			throw new InterruptedException();
		}
	}

	/** The settings of the module changed: cached texts are made anew. */
	public void refresh() {
		clearCaches();
		takeSettings();
	}

	/** Writes value as the number style shows it. */
	public void appendNumber(double value, ArrayFormula target, CalendarSystem style) {
		formatNumber(value, target, style);
	}

	/** A lexer of the book; hand it back with releaseLexer. */
	public Lexer acquireLexer() {
		return getLexer("");
	}

	/** The cell format of the book that values take by default. */
	public Object getDefaultFormat() {
		return book != null ? book.getDefaultFormat() : null;
	}

	/** The classes of the characters typed in the book's locale. */
	public com.selnotia.engine.CharTable getCharTable() {
		return com.selnotia.engine.CharTable.getInstance(this);
	}
}
