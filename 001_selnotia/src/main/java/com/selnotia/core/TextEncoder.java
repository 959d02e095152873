package com.selnotia.core;

import java.nio.charset.Charset;

/** Encodes characters into the bytes of the book's code page, as passwords are hashed from them. */
public class TextEncoder {
	private final Charset charset;

	public TextEncoder(Charset charset) {
		this.charset = charset;
	}

	/** Writes chars[offset..offset+length) into buf; returns the number of bytes written. */
	public int encode(byte[] buf, TextChars text, int offset, int length) {
		byte[] b = new String(text.chars, offset, length).getBytes(charset);
		int n = Math.min(b.length, buf.length);
		System.arraycopy(b, 0, buf, 0, n);
		return n;
	}
}
