package com.selnotia.core;

import java.nio.charset.Charset;

/**
 * Turns text into the bytes of a book's code page and back.
 */
public class Encoder {

	private final Charset charset;

	public Encoder(Charset charset) {
		this.charset = charset;
	}

	public Charset getCharset() {
		return charset;
	}

	public byte[] encode(String text) {
		return text.getBytes(charset);
	}

	public String decode(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, charset);
	}
}
