package com.selnotia.sheet;

/**
 * The encoding of a text file: its code page (1200 UTF-16 little endian, 1201 big endian, 65001
 * UTF-8, 0 the platform's) and the separator of its values.
 */
public class TextEncoding {
	private final int codepage;
	private final char separator;

	public TextEncoding() {
		this(0, ',');
	}

	public TextEncoding(int codepage, char separator) {
		this.codepage = codepage;
		this.separator = separator;
	}

	public TextEncoding withCodepage(int codepage) {
		return new TextEncoding(codepage, separator);
	}

	public int getCodepage() {
		return codepage;
	}

	public char getSeparator() {
		return separator;
	}

	/** The Java charset of the code page. */
	public java.nio.charset.Charset getCharset() {
		switch (codepage) {
			case 1200:
				return java.nio.charset.StandardCharsets.UTF_16LE;
			case 1201:
				return java.nio.charset.StandardCharsets.UTF_16BE;
			case 65001:
				return java.nio.charset.StandardCharsets.UTF_8;
			case 0:
				return java.nio.charset.Charset.defaultCharset();
			default:
				try {
					return java.nio.charset.Charset.forName("windows-" + codepage);
				} catch (RuntimeException e) {
					return java.nio.charset.Charset.defaultCharset();
				}
		}
	}
}
