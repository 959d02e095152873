package com.selnotia.util;

/**
 * A character set codec: encodes text into bytes and decodes bytes into text. A lead byte at the
 * end of one decode call is kept in pendingBytes for the next call.
 */
public abstract class CodecBase {

	protected int pendingCount;
	protected final byte[] pendingBytes = new byte[2];

	/**
	 * Encodes length characters of text from startOffset into bytes; returns the number of bytes,
	 * or -1 once bytes is full. Characters the set lacks become replacement.
	 */
	public abstract int encode(byte[] bytes, TextBuffer text, int startOffset, int length, byte replacement);

	/** Encodes with '?' for characters the set lacks. */
	public int encode(byte[] bytes, TextBuffer text, int startOffset, int length) {
		return encode(bytes, text, startOffset, length, (byte) '?');
	}

	/**
	 * Decodes length bytes from startOffset into text, a new buffer when text is null; bytes the
	 * set lacks become missingChar.
	 */
	public abstract TextBuffer decode(TextBuffer text, byte[] bytes, int startOffset, int length, char missingChar);
}
