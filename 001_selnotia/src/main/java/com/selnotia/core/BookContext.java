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

	public BookContext(DocumentBase book) {
		super(0, java.util.Locale.getDefault());
		this.book = book;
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

	/** The parse options of a use (formula entry, file formats...). */
	public ParseOptions getOptions(int use) {
		com.selnotia.util.Module module = getModule();
		return module != null ? module.getParseOptions(use) : new ParseOptions(this);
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
	}
}
