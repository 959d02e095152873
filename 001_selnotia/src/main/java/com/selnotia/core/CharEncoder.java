package com.selnotia.core;

import java.nio.charset.Charset;

/** Encodes the characters of a text into the bytes of a code page, as text files are written. */
public class CharEncoder {
	private final Charset charset;

	public CharEncoder(Charset charset) {
		this.charset = charset;
	}

	/** Writes text[offset..offset+length) into out; returns the number of bytes written. */
	public int encode(byte[] out, ArrayFormula text, int offset, int length) {
		byte[] b = new String(text.chars, offset, length).getBytes(charset);
		int n = Math.min(b.length, out.length);
		System.arraycopy(b, 0, out, 0, n);
		return n;
	}

	public Charset getCharset() {
		return charset;
	}
}
