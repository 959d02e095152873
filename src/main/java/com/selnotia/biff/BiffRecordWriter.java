package com.selnotia.biff;

import com.selnotia.io.InputSource;
import com.selnotia.core.ArrayFormula;
import com.selnotia.util.TextBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

/**
 * Writes the records of a binary workbook stream. A record is built in buffer, its 4-byte
 * header (id, length) first and its content from position 4 on, between beginRecord and
 * endRecord; content beyond the limit of a record goes on in CONTINUE records. Strings whose
 * length comes before other fields are kept pending (measureString, sharedStringIndex,
 * writeText in a segment) and written later by finishFormula or endSegment; formulas likewise
 * (compileFormula, finishFormulaBody). With a password the stream is encrypted with RC4.
 */
public class BiffRecordWriter {
	/** Header and the most content a record holds. */
	public static final int RECORD_LIMIT = 8228;

	public static final int CONTINUE = 60;
	public static final int CONTINUE_FRT = 2066;
	private static final int BOF = 2057;
	private static final int FILEPASS = 47;
	private static final int INTERFACEHDR = 225;
	private static final int BOUNDSHEET = 133;

	protected final BiffBook biff;
	protected final InputSource output;
	protected final boolean canWriteMoreFormats;
	protected final WriteContext context;

	protected byte[] buffer = new byte[RECORD_LIMIT];
	protected int position;
	protected int blockSize = RECORD_LIMIT;
	private int recordId = -1;

	/** The words of an XF record. */
	protected short[] flagBytes = new short[8];
	protected TextBuffer tempString = new TextBuffer();

	protected String password;
	protected String encryptionKey;
	protected byte[] encryptionSpec;
	protected CipherBase encryptor;
	protected boolean filePassSet;

	/** Compresses the stream when set; null for a plain stream. */
	protected Deflater compressor;
	protected byte[] compressBuffer = new byte[4096];

	protected int maxRowIndex = 65535;
	protected int maxColIndex = 255;

	/** The string written by finishFormula. */
	protected ArrayFormula formulaCache;
	private boolean richPending;
	private boolean segment;
	private byte[] formulaBytes;
	private boolean truncated;

	/**
	 * A writer of the book's records to stream; canWriteMoreFormats allows number formats past the
	 * built-in ones, and allowEncryption lets the context's key encrypt the stream.
	 */
	public BiffRecordWriter(BiffBook biff, InputSource stream, boolean canWriteMoreFormats,
			boolean allowEncryption, WriteContext context) {
		this.biff = biff;
		this.output = stream;
		this.canWriteMoreFormats = canWriteMoreFormats;
		this.context = context;
		if (context != null) {
			password = context.password;
			if (allowEncryption) {
				encryptionKey = context.encryptionKey;
				encryptionSpec = context.encryptionSalt;
			}
		}
	}

	public BiffBook getBiffBook() {
		return biff;
	}

	public static int toInt(boolean b) {
		return b ? 1 : 0;
	}

	/** Some content didn't fit the format's limits and was cut. */
	public void markTruncated() {
		truncated = true;
	}

	public boolean isTruncated() {
		return truncated;
	}

	/** Starts a new stream: no record open, nothing pending. */
	protected void prepareWrite() {
		position = 0;
		recordId = -1;
		formulaCache = null;
		formulaBytes = null;
		truncated = false;
	}

	// ---- records

	public void beginRecord(int id) {
		recordId = id;
		position = 4;
	}

	/** Writes the record built so far. */
	public void endRecord() throws IOException {
		int len = position - 4;
		buffer[0] = (byte) recordId;
		buffer[1] = (byte) (recordId >> 8);
		buffer[2] = (byte) len;
		buffer[3] = (byte) (len >> 8);
		if (filePassSet && encryptor != null && recordId != BOF && recordId != FILEPASS
				&& recordId != INTERFACEHDR) {
			int plain = recordId == BOUNDSHEET ? 4 : 0;
			encryptor.encrypt(buffer, 4, position, streamOffset() + 4, plain);
		}
		output.write(buffer, 0, position);
		position = 0;
	}

	/** Ends the record and goes on in a CONTINUE record. */
	protected void flushBlock() throws IOException {
		endRecord();
		beginRecord(CONTINUE);
	}

	/**
	 * Begins a record of the id for the data that follows (the next part of a drawing after the
	 * object record that broke it), within the count bytes left of its block; a part that outgrows
	 * the record goes on in CONTINUE records as any data does. value is the filler of a record
	 * with nothing written into it.
	 */
	protected void writeRecordPadding(int id, int value, int count) throws IOException {
		beginRecord(id);
	}

	/** The size of the record built so far, header included. */
	public int getRecordSize() {
		return position;
	}

	/** The most a record holds, header included. */
	public int getLimit() {
		return blockSize;
	}

	/** Where the next record starts in the stream. */
	public int streamOffset() throws IOException {
		return (int) output.position();
	}

	private void ensure(int n) throws IOException {
		if (position + n > blockSize)
			flushBlock();
	}

	// ---- values

	public void writeByte(byte b) throws IOException {
		ensure(1);
		buffer[position++] = b;
	}

	public void writeByteValue(byte b) throws IOException {
		writeByte(b);
	}

	public void writeShort(short s) throws IOException {
		ensure(2);
		buffer[position++] = (byte) s;
		buffer[position++] = (byte) (s >> 8);
	}

	public void writeInt(int v) throws IOException {
		ensure(4);
		buffer[position++] = (byte) v;
		buffer[position++] = (byte) (v >> 8);
		buffer[position++] = (byte) (v >> 16);
		buffer[position++] = (byte) (v >> 24);
	}

	public void writeInteger(Integer v) throws IOException {
		writeInt(v.intValue());
	}

	public void writeDouble(double d) throws IOException {
		ensure(8);
		long bits = Double.doubleToLongBits(d);
		for (int i = 0; i < 8; i++)
			buffer[position++] = (byte) (bits >> (8 * i));
	}

	public void writeShorts(short[] values, int off, int count) throws IOException {
		for (int i = 0; i < count; i++)
			writeShort(values[off + i]);
	}

	public void writeBytes(byte[] b) throws IOException {
		writeBytes(b, 0, b.length);
	}

	public void writeBytes(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (position == blockSize)
				flushBlock();
			int n = Math.min(len, blockSize - position);
			System.arraycopy(b, off, buffer, position, n);
			position += n;
			off += n;
			len -= n;
		}
	}

	/** A byte that may be absent: 0xFF stands for none. */
	public void writeOptionalByte(Integer value) throws IOException {
		writeByte((byte) (value != null ? value.intValue() : 0xff));
	}

	public void writeShortBits(com.selnotia.biff.style.BitWriter bits) throws IOException {
		writeShort(bits.getShort());
	}

	public void writeIntBits(com.selnotia.biff.style.BitWriter bits) throws IOException {
		writeInt(bits.getBits());
	}

	/** The palette index of a color; dflt when there is no color, 0 when neither is given. */
	public int getColorIndex(com.selnotia.draw.RGBColor color, com.selnotia.draw.RGBColor dflt) {
		if (color == null)
			color = dflt;
		return color == null ? 0 : color.getIndex();
	}

	public void writePadding(int count) throws IOException {
		for (int i = 0; i < count; i++)
			writeByte((byte) 0);
	}

	/** A row index, cut to the last row the format has. */
	public void writeRow(int row) throws IOException {
		if (row > maxRowIndex) {
			markTruncated();
			row = maxRowIndex;
		}
		writeShort((short) row);
	}

	/** A column index, cut to the last column the format has. */
	public void writeColumn(int col) throws IOException {
		if (col > maxColIndex) {
			markTruncated();
			col = maxColIndex;
		}
		writeShort((short) col);
	}

	/**
	 * Writes len bytes of buf; what doesn't fit goes on in CONTINUE records, or with frt in
	 * CONTINUEFRT records that repeat their id first.
	 */
	public void writeBuffer(ByteBuffer buf, int len, boolean frt) throws IOException {
		while (len > 0) {
			if (position == blockSize) {
				endRecord();
				if (frt) {
					beginRecord(CONTINUE_FRT);
					writeShort((short) CONTINUE_FRT);
					writeShort((short) 0);
				}
				else
					beginRecord(CONTINUE);
			}
			int n = Math.min(len, blockSize - position);
			buf.get(buffer, position, n);
			position += n;
			len -= n;
		}
	}

	public void writeBuffer(ByteBuffer buf, int len) throws IOException {
		writeBuffer(buf, len, false);
	}

	// ---- strings

	private static boolean isCompressible(ArrayFormula s) {
		for (int i = 0; i < s.count; i++)
			if (s.chars[i] > 0xff)
				return false;
		return true;
	}

	/**
	 * Writes the characters of s from first on: one byte each when they all fit one, else two;
	 * a string broken by the end of the record goes on after its option byte again.
	 */
	private void writeChars(ArrayFormula s, int first, boolean wide) throws IOException {
		for (int i = first; i < s.count; i++) {
			if (position + (wide ? 2 : 1) > blockSize) {
				flushBlock();
				writeByte((byte) (wide ? 1 : 0));
			}
			char c = s.chars[i];
			buffer[position++] = (byte) c;
			if (wide)
				buffer[position++] = (byte) (c >> 8);
		}
	}

	/** A string with a 2-byte length: length, option byte, characters. */
	public void writeString(ArrayFormula s) throws IOException {
		if (s == null)
			s = new TextBuffer();
		boolean wide = !isCompressible(s);
		ensure(3);
		writeShort((short) s.count);
		writeByte((byte) (wide ? 1 : 0));
		writeChars(s, 0, wide);
	}

	public void writeString(String s) throws IOException {
		writeString(new TextBuffer(s == null ? "" : s));
	}

	/**
	 * Writes s with its 2-byte length; after beginSegment it is kept for endSegment instead and
	 * only its length is given back.
	 */
	public int writeText(ArrayFormula s) throws IOException {
		if (segment) {
			formulaCache = s;
			richPending = false;
			segment = false;
			return s == null ? 0 : s.count;
		}
		writeString(s);
		return s == null ? 0 : s.count;
	}

	/** The next writeText keeps its string pending. */
	public void beginSegment() {
		segment = true;
	}

	/** Writes the pending string without its length. */
	public void endSegment() throws IOException {
		segment = false;
		finishFormula();
	}

	/** Keeps s pending for writePreparedText; returns its length. */
	public int prepareText(ArrayFormula s) {
		formulaCache = s == null ? new TextBuffer() : s;
		richPending = false;
		return formulaCache.count;
	}

	public int prepareString(String s) {
		return prepareText(new TextBuffer(s == null ? "" : s));
	}

	/**
	 * Writes the pending string without its length; the holder gets TRUE when its characters
	 * took one byte each.
	 */
	public void writePreparedText(com.selnotia.draw.support.ValueHolder compressed) throws IOException {
		if (compressed != null)
			compressed.set(Boolean.valueOf(formulaCache == null || isCompressible(formulaCache)));
		finishFormula();
	}

	/** Keeps s pending for finishFormula; returns its length. */
	public int measureString(String s) {
		formulaCache = new TextBuffer(s == null ? "" : s);
		richPending = false;
		return formulaCache.count;
	}

	/**
	 * Keeps s pending for finishFormula, cut to max characters; returns its length.
	 */
	protected int mapPaletteIndex(ArrayFormula s, int max) {
		if (s == null)
			s = new TextBuffer();
		if (s.count > max) {
			TextBuffer cut = new TextBuffer(s.chars, 0, max);
			s = cut;
			markTruncated();
		}
		formulaCache = s;
		richPending = false;
		return s.count;
	}

	protected int mapPaletteIndex(String s, int max) {
		return mapPaletteIndex(new TextBuffer(s == null ? "" : s), max);
	}

	/** The palette index of a color, at least 8; the first eight fixed colors map to dflt. */
	protected int mapPaletteIndex(int index, int dflt) {
		return index < 8 ? dflt : index;
	}

	/**
	 * Keeps a shared string pending for finishFormula, with its formatting runs; returns its
	 * length.
	 */
	public int sharedStringIndex(ArrayFormula s) {
		formulaCache = s;
		richPending = true;
		return s == null ? 0 : s.count;
	}

	/**
	 * Writes the pending string: its option byte (0x08 with formatting runs, 0x01 for two-byte
	 * characters), the run count, the characters and the runs (start, font). With no string
	 * pending, writes the pending tokens of a formula instead.
	 */
	public void finishFormula() throws IOException {
		ArrayFormula s = formulaCache;
		formulaCache = null;
		if (s == null) {
			// no string pending: the tokens of writeFormula are what is pending
			finishFormulaBody();
			return;
		}
		com.selnotia.format.ParagraphMarks runs = richPending ? TextBuffer.find(s) : null;
		int runCount = runs != null ? runs.count() : 0;
		boolean wide = !isCompressible(s);
		ensure(runCount > 0 ? 3 : 1);
		writeByte((byte) ((wide ? 1 : 0) | (runCount > 0 ? 8 : 0)));
		if (runCount > 0)
			writeShort((short) runCount);
		writeChars(s, 0, wide);
		for (int i = 0; i < runCount; i++) {
			writeShort((short) runs.getPosition(i));
			// a run without a font of its own is in the book's default font, as XlsWriter numbers none for it
			writeShort((short) (runs.getFont(i) == null ? 0 : runs.getFont(i).getLegacyNewIndex()));
		}
	}

	// ---- formulas

	/**
	 * Compiles a formula into its tokens, kept for finishFormulaBody, and returns their length;
	 * options says what the formula is for (8192 the formula of a cell, 0 a shared one).
	 */
	public int compileFormula(Evaluation formula, int row, int col, int options) throws IOException {
		formulaBytes = null;
		if (formula == null)
			return 0;
		com.selnotia.formula.RecordWriter out = new com.selnotia.formula.RecordWriter();
		out.options = options;
		out.setBase(row, col);
		for (com.selnotia.formula.FormulaToken t = ((com.selnotia.formula.AddinState) formula).firstToken; t != null; t = t.next) {
			out.writeTokenRef(t);
			t.write(out);
			// the parentheses around the expression the token ends (tParen)
			for (int p = t.getParenCount(); p > 0; p--)
				out.writeByte(0x15);
		}
		int extra = out.arrayWriter != null ? out.arrayWriter.pos : 0;
		formulaBytes = new byte[out.pos + extra];
		System.arraycopy(out.data, 0, formulaBytes, 0, out.pos);
		if (extra > 0)
			System.arraycopy(out.arrayWriter.data, 0, formulaBytes, out.pos, extra);
		return out.pos;
	}

	/** Writes the tokens compileFormula made, and the constants of their arrays after them. */
	public void finishFormulaBody() throws IOException {
		if (formulaBytes != null)
			writeBytes(formulaBytes, 0, formulaBytes.length);
		formulaBytes = null;
	}
}
