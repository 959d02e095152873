package com.selnotia.core;

import java.util.Locale;

/**
 * The settings of a locale that a book starts with: automatic calculation and the number settings.
 */
public class Context {

	public final int localeId;
	public final boolean autoCalc;
	public final Settings settings;

	public Context(int localeId, Locale locale) {
		this.localeId = localeId;
		this.autoCalc = true;
		this.settings = new Settings(locale);
	}
}
