package com.selnotia.sheet;

/**
 * How a workbook is read: the text encoding of a text file, the password of an encrypted file and
 * where the file came from.
 */
public class ReadOptions {
	/** The platform's code page and commas, unless set. */
	private TextEncoding encoding = new TextEncoding();
	private String password;
	private com.selnotia.io.FileSource contextSource;

	public ReadOptions() {
	}

	public ReadOptions(String password) {
		this.password = password;
	}

	public TextEncoding getEncoding() {
		return encoding;
	}

	public void setEncoding(TextEncoding encoding) {
		this.encoding = encoding;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Where the file came from (a URL or a path), or null. */
	public com.selnotia.io.FileSource getContextSource() {
		return contextSource;
	}

	public void setContextSource(com.selnotia.io.FileSource source) {
		contextSource = source;
	}

	private boolean staxMode;

	/** XML parts are read as a stream of events rather than as documents. */
	public void setStaxMode(boolean stax) {
		staxMode = stax;
	}

	public boolean isStaxMode() {
		return staxMode;
	}

	private boolean inlineStrings;
	private boolean ignoreEmptyCells;

	/** The text of cells is kept in the cells themselves, not in a table of the book's strings. */
	public void setInlineStrings(boolean inline) {
		inlineStrings = inline;
	}

	public boolean isInlineStrings() {
		return inlineStrings;
	}

	/** Cells that hold no value (a format alone) are left out of what is read. */
	public void setIgnoreEmptyCells(boolean ignore) {
		ignoreEmptyCells = ignore;
	}

	public boolean isIgnoreEmptyCells() {
		return ignoreEmptyCells;
	}
}
