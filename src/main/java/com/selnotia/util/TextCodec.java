package com.selnotia.util;

import java.nio.charset.Charset;

/** Encodes text into the bytes of a code page, as passwords are hashed from them. */
public class TextCodec {
	private final Charset charset;

	public TextCodec(Charset charset) {
		this.charset = charset;
	}

	/** Writes the characters text[offset..offset+length) into buf; returns the number of bytes. */
	public int encode(byte[] buf, TextBuffer text, int offset, int length) {
		return encode(buf, text.chars, offset, length);
	}

	/** Writes chars[offset..offset+length) into buf; returns the number of bytes written. */
	public int encode(byte[] buf, char[] chars, int offset, int length) {
		byte[] b = new String(chars, offset, length).getBytes(charset);
		int n = Math.min(b.length, buf.length);
		System.arraycopy(b, 0, buf, 0, n);
		return n;
	}
}
