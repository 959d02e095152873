package com.selnotia.biff;

import com.selnotia.biff.style.BitReader;
import com.selnotia.core.FileFormatException;
import com.selnotia.draw.RGBColor;
import com.selnotia.draw.support.ValueHolder;
import com.selnotia.io.InputSource;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;

import java.io.IOException;

/**
 * Reads the records of a binary workbook stream: nextRecord moves to the next record, and the
 * value readers read its content, going on into the CONTINUE records that follow it.
 */
public class BiffReader {
	private static final int CONTINUE = 60;

	private final BiffBook book;
	private final InputSource input;
	private final byte[] header = new byte[4];
	private byte[] data = new byte[8224];
	private int length;
	private int pos;
	private int recordId = -1;
	private int nextId = -2;
	private int nextLength;
	private StringParser parser;
	/** Where the stream is: the offset of the next byte to be read from the input. */
	private int streamPos;
	private int recordStart;
	private int nextStart;
	/** Decrypts the content of the records after FILEPASS; null for a plain stream. */
	private CipherBase decryptor;

	public BiffReader(BiffBook book, InputSource input) {
		this.book = book;
		this.input = input;
	}

	public BiffBook getBook() {
		return book;
	}

	/** A parser for the texts read, such as number formats. */
	public StringParser getParser() {
		if (parser == null)
			parser = new StringParser();
		return parser;
	}

	public int getRecordId() {
		return recordId;
	}

	/** The bytes left in the current record. */
	public int available() {
		return length - pos;
	}

	private boolean readHeader() throws IOException {
		nextStart = streamPos;
		int n = input.read(header, 0, 4);
		if (n < 4) {
			nextId = -1;
			return false;
		}
		streamPos += 4;
		nextId = (header[0] & 0xff) | (header[1] & 0xff) << 8;
		nextLength = (header[2] & 0xff) | (header[3] & 0xff) << 8;
		return true;
	}

	private void load() throws IOException {
		if (nextLength > data.length)
			data = new byte[nextLength];
		int done = 0;
		while (done < nextLength) {
			int n = input.read(data, done, nextLength - done);
			if (n <= 0)
				throw new FileFormatException();
			done += n;
		}
		streamPos += nextLength;
		if (decryptor != null && nextId != 2057 && nextId != 47 && nextId != 225)
			decryptor.encrypt(data, 0, nextLength, nextStart + 4, nextId == 133 ? 4 : 0);
		recordStart = nextStart;
		recordId = nextId;
		length = nextLength;
		pos = 0;
		nextId = -2;
	}

	/** Moves to the next record; returns its id, or -1 at the end of the stream. */
	public int nextRecord() throws IOException {
		if (nextId == -2 && !readHeader())
			return recordId = -1;
		if (nextId == -1)
			return recordId = -1;
		load();
		return recordId;
	}

	/** Goes on into the CONTINUE record that follows; false when another record follows. */
	private boolean nextContinue() throws IOException {
		if (nextId == -2)
			readHeader();
		if (nextId != CONTINUE)
			return false;
		int id = recordId;
		load();
		recordId = id;
		return true;
	}

	private void need(int n) throws IOException {
		if (pos + n > length) {
			if (pos != length || !nextContinue() || n > length)
				throw new FileFormatException();
		}
	}

	public byte readByte() throws IOException {
		need(1);
		return data[pos++];
	}

	public int readUnsignedByte() throws IOException {
		return readByte() & 0xff;
	}

	public short readShort() throws IOException {
		need(2);
		int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
		pos += 2;
		return (short) v;
	}

	public int readInt() throws IOException {
		need(4);
		int v = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 24;
		pos += 4;
		return v;
	}

	public double readDouble() throws IOException {
		long low = readInt() & 0xffffffffL;
		long high = readInt() & 0xffffffffL;
		return Double.longBitsToDouble(high << 32 | low);
	}

	public void readBytes(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (pos == length && !nextContinue())
				throw new FileFormatException();
			int n = Math.min(len, length - pos);
			System.arraycopy(data, pos, b, off, n);
			pos += n;
			off += n;
			len -= n;
		}
	}

	public void skip(int n) throws IOException {
		while (n > 0) {
			if (pos == length && !nextContinue())
				throw new FileFormatException();
			int k = Math.min(n, length - pos);
			pos += k;
			n -= k;
		}
	}

	/** A 32-bit value, null when it is the value that stands for none. */
	public Integer readOptionalInt(int absent) throws IOException {
		int v = readInt();
		return v == absent ? null : Integer.valueOf(v);
	}

	/** An unsigned byte, null when it is the value that stands for none. */
	public Integer readOptionalByte(int absent) throws IOException {
		int v = readUnsignedByte();
		return v == absent ? null : Integer.valueOf(v);
	}

	/** The bits of a 32-bit word, lowest first. */
	public BitReader readIntBits() throws IOException {
		return new BitReader(readInt());
	}

	/** The bits of a 16-bit word, lowest first. */
	public BitReader readShortBits() throws IOException {
		return new BitReader(readShort() & 0xffff);
	}

	/** The color of a palette index. */
	public RGBColor getColor(int index) {
		return new RGBColor((byte) index);
	}

	/**
	 * Reads count characters after their option byte into out: one byte each, or two when the
	 * option byte says so; a CONTINUE record in between starts with an option byte of its own.
	 * The holder gets TRUE when the characters took one byte each.
	 */
	public void readChars(TextBuffer out, int count, ValueHolder compressed) throws IOException {
		int flags = readByte();
		if (compressed != null)
			compressed.set(Boolean.valueOf((flags & 1) == 0));
		readCharacters(out, count, flags);
	}

	/** A string with a 2-byte length. */
	public void readText(TextBuffer out) throws IOException {
		int count = readShort() & 0xffff;
		readChars(out, count, null);
	}

	/** Decrypts the records that follow with cipher, as a file with a FILEPASS record wants. */
	public void setDecryptor(CipherBase cipher) {
		decryptor = cipher;
	}

	/** The offset in the stream where the current record (its header) starts. */
	public int getRecordOffset() {
		return recordStart;
	}

	/**
	 * Reads count characters whose option byte (flags) has been read: one byte each, or two with
	 * bit 0 of the flags; a CONTINUE record in between starts with an option byte of its own.
	 */
	public void readCharacters(TextBuffer out, int count, int flags) throws IOException {
		boolean wide = (flags & 1) != 0;
		out.clear();
		for (int i = 0; i < count; i++) {
			if (pos == length) {
				if (!nextContinue())
					throw new FileFormatException();
				wide = (readByte() & 1) != 0;
			}
			if (wide)
				out.append((char) (readShort() & 0xffff));
			else
				out.append((char) readUnsignedByte());
		}
	}

	/** The bytes of the current record from the current place to its end (CONTINUE records left out). */
	public byte[] readRest() throws IOException {
		byte[] b = new byte[length - pos];
		System.arraycopy(data, pos, b, 0, b.length);
		pos = length;
		return b;
	}

	/** The id of the record that follows the current one, or -1 at the end of the stream. */
	public int peekRecord() throws IOException {
		if (nextId == -2)
			readHeader();
		return nextId;
	}
}
