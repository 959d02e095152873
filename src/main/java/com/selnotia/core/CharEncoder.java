package com.selnotia.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Encodes the characters of a text into the bytes of a code page, as text files are written. */
public class CharEncoder {
	private final Charset charset;

	public CharEncoder(Charset charset) {
		this.charset = charset;
	}

	/**
	 * Writes text[offset..offset+length) into out and returns the number of bytes written; with
	 * out null, the number of bytes it takes; when out is too small, that number negated.
	 */
	public int encode(byte[] out, ArrayFormula text, int offset, int length) {
		return copy(new String(text.chars, offset, length)
				.getBytes(charset.equals(StandardCharsets.UTF_16) ? StandardCharsets.UTF_16BE : charset), out);
	}

	/**
	 * Writes the header a text file of the encoding starts with (the byte order mark of UTF-16
	 * and UTF-8; none for the other code pages), by the rules of encode.
	 */
	public int writeHeader(byte[] out, ArrayFormula text, int offset, int length) {
		String name = charset.name().toUpperCase();
		byte[] bom = name.equals("UTF-16LE") ? new byte[] {(byte) 0xff, (byte) 0xfe}
				: name.equals("UTF-16BE") || name.equals("UTF-16") ? new byte[] {(byte) 0xfe, (byte) 0xff}
				: name.equals("UTF-8") ? new byte[] {(byte) 0xef, (byte) 0xbb, (byte) 0xbf} : new byte[0];
		return copy(bom, out);
	}

	private static int copy(byte[] b, byte[] out) {
		if (out == null)
			return b.length;
		if (b.length > out.length)
			return -b.length;
		System.arraycopy(b, 0, out, 0, b.length);
		return b.length;
	}

	public Charset getCharset() {
		return charset;
	}
}
