package com.selnotia.sheet;

/**
 * How a workbook is read: the text encoding of a text file, the password of an encrypted file and
 * where the file came from.
 */
public class ReadOptions {
	private TextEncoding encoding;
	private String password;
	private Object contextSource;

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
	public Object getContextSource() {
		return contextSource;
	}

	public void setContextSource(Object source) {
		contextSource = source;
	}
}
