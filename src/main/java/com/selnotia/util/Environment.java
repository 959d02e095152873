package com.selnotia.util;

import java.util.Locale;

/** The defaults the platform gives a workbook: its default font and size, and its code page. */
public final class Environment {
	private static boolean initialized;

	private Environment() {
	}

	/** Loads what later calls need; repeated calls do nothing. */
	public static synchronized void init() {
		if (!initialized) {
			java.awt.GraphicsEnvironment.isHeadless();
			initialized = true;
		}
	}

	/** The default font of a new book in the locale, as the spreadsheet programs have it. */
	public static String getDefaultFontName(Locale locale) {
		String lang = locale != null ? locale.getLanguage() : "";
		if (lang.equals("zh") || lang.equals("ja") || lang.equals("ko"))
			return "SimSun";
		return "Arial";
	}

	/** The default font size of a new book in the locale, in points. */
	public static double getDefaultFontSize(Locale locale) {
		String lang = locale != null ? locale.getLanguage() : "";
		return lang.equals("zh") || lang.equals("ja") || lang.equals("ko") ? 11 : 10;
	}

	/** The code page the module's texts are encoded in for passwords and text files. */
	public static TextCodec getCharset(Module module) {
		return new TextCodec(java.nio.charset.Charset.forName("windows-1252"));
	}
}
