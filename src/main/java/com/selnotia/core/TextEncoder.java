package com.selnotia.core;

import java.nio.charset.Charset;

/** Encodes characters into the bytes of the book's code page, as passwords are hashed from them. */
public class TextEncoder extends com.selnotia.util.TextCodec {

	public TextEncoder(Charset charset) {
		super(charset);
	}

	/** Writes chars[offset..offset+length) into buf; returns the number of bytes written. */
	public int encode(byte[] buf, TextChars text, int offset, int length) {
		return encode(buf, text.chars, offset, length);
	}
}
