package com.selnotia.core;

/**
 * The calculation engine settings of a locale and code page.
 */
public class Engine {

	public final int localeId;
	public final int codePage;

	public Engine(int localeId, int codePage) {
		this.localeId = localeId;
		this.codePage = codePage;
	}
}
