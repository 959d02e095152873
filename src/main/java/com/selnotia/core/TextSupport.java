package com.selnotia.core;

/** The encoders of the code pages text files are written in, and the defaults of a book's texts. */
public final class TextSupport {
	private TextSupport() {
	}

	/** The encoder of a Windows code page: 1200/1201 UTF-16, 65001 UTF-8, 0 the platform's. */
	public static CharEncoder getEncoder(short codePage) {
		java.nio.charset.Charset cs;
		switch (codePage & 0xffff) {
			case 1200:
				cs = java.nio.charset.StandardCharsets.UTF_16LE;
				break;
			case 1201:
				cs = java.nio.charset.StandardCharsets.UTF_16BE;
				break;
			case 65001:
				cs = java.nio.charset.StandardCharsets.UTF_8;
				break;
			case 0:
				cs = java.nio.charset.Charset.defaultCharset();
				break;
			default:
				try {
					cs = java.nio.charset.Charset.forName("windows-" + (codePage & 0xffff));
				} catch (RuntimeException e) {
					cs = java.nio.charset.Charset.defaultCharset();
				}
		}
		return new CharEncoder(cs);
	}

	/** The defaults of headers and footers of a book in the context's locale: the font name. */
	public static String getDefaults(com.selnotia.util.CacheOwner context) {
		return com.selnotia.util.Environment.getDefaultFontName(context != null ? context.getLocale() : null);
	}
}
