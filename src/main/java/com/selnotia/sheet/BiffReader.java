package com.selnotia.sheet;

import com.selnotia.encryption.ByteUtils;
import com.selnotia.io.InputSource;
import com.selnotia.io.StreamSource;
import com.selnotia.format.FontProperties;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.TextBuffer;
import com.selnotia.format.TextRun;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.FileFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/* Reads the binary parts of the document stream by stepping through records and
   deserializing data from the records. */

public class BiffReader {
	InputSource stream;
	public byte[] buffer; // Data of the current record

	private int limit;
	private int recordId;
	private int prevRecordId;
	// Where we're at in the `buffer'.
	public int position;

	public final TextBuffer stringBuffer = new TextBuffer();
	
	byte[] scratch; // Scratch buffer we allocate on initialization
	boolean enabled;
	Workbook context;
	WorkbookReader sheetRefs;
	public boolean eof;
	byte[] tempBytes; // Raw bytes of the last variable-length integer
	int lastRaw;

	public BiffReader(Workbook context, WorkbookReader sheetRefs) {
		this.context = context;
		buffer = new byte[8228];
		scratch = new byte[32];
		enabled = true;
		this.sheetRefs = sheetRefs;
		tempBytes = new byte[4];
	}

	public void setInput(InputStream in) {
		stream = new StreamSource(in);
	}

	// Returns the number of bytes left in the current record.
	public final int available() {
		return (limit - position);
	}

	public final int getRecordId() {
		return recordId;
	}

	// Reads the next record into `buffer'. Returns its id, or -1 at the end of the stream.
	public final int nextRecord() throws FileFormatException, IOException {
		byte[] tmpbuf = buffer;

		int tmppos = position;
		int tmplim = limit;
		int tmprecId = recordId;
		int tmpprevId = prevRecordId;

		try {
			// 60: continuation record
			if (tmprecId != 60)
				tmpprevId = tmprecId;
			tmprecId = readVarInt ();
			lastRaw = (tempBytes[0] & 0xff) | (tempBytes[1] << 8) | (tempBytes[2] << 16) | (tempBytes[3] << 24);
			
			if (tmprecId == -1) {
				return -1;
			}
			
			tmplim = readVarInt ();
			if (tmplim > tmpbuf.length)
				tmpbuf = new byte[tmplim];
			if (stream.read (tmpbuf, 0, tmplim) != tmplim)
				fail ();
			tmppos = 0;
			return tmprecId;
		} finally {
			buffer = tmpbuf;
			position = tmppos;
			limit = tmplim;
			recordId = tmprecId;
			prevRecordId = tmpprevId;
		}
	}
	
	
	public void dumpRecordId(int rid) {
		ArrayFormula s = new ArrayFormula ();
		s.append ("recordID:  (");
		s.appendPadded (rid & 0xffff, 4);
		s.append (")");

		System.out.println (s);
	}
	
	
	// Skips a structure whose optional parts are flagged in a leading bit mask.
	public int skipStructured() throws IOException, FileFormatException {
		int suppliedFields = readInt();
		boolean fXF = (suppliedFields & 0x01) != 0;
		boolean fFONT = (suppliedFields & 0x02) != 0;
		boolean fFMT = (suppliedFields & 0x04) != 0;
		boolean possibleIFMT = (suppliedFields & 0x08) != 0;
		
		if (fXF) {
			int indexToXF = readInt();
			skipQuads(indexToXF);
		}
		
		if (fFONT) {
			int crun = readInt();
			skipRichRuns();
		} 
		
		if (fFMT) {
			int indexToRuns = readInt();
			skipPairs(indexToRuns);
		}	
					
		if (possibleIFMT) {
			int count = readShort();
			readChars(null, 0, (count << 1));
		}
		
		return 0;
	}
	
	private void skipQuads(int runs) throws IOException, FileFormatException { 
		int indexToXF = readInt();
		for (int i=0; i < runs; ++i) {
			int xfIndex = readInt();
			int colBeg = readInt();
			int colEnd = readInt();
			int xfr12 = readInt();
		}
	}
	
	private void skipPairs(int runs) throws IOException, FileFormatException {
		for (int i=0; i < runs; ++i) {
			int runPosition = readInt();
			int iXLS = readInt();
		}
	}

	private void skipRichRuns() throws IOException, FileFormatException {
		int richRunCount = readInt();
		int runCount = richRunCount+1;
		int totalCharactersCount = readInt();	
		for (int i=0; i < richRunCount; ++i) {
			int runPosition = readInt();
			int runIndex = readInt();
			int dwRunID = readInt();
			int lColIndex = readInt();
		}
	}
	
	// Reads an integer of up to 4 bytes, 7 bits each; the high bit marks that another byte follows.
	// Returns -1 at the end of the stream.
	private int readVarInt() throws IOException, FileFormatException {
		for (int i = 0; i < 4; i++) {
			tempBytes[i] = 0;
		}
		int value = 0;
		int read = -1;
		if ((read = stream.read(tempBytes, 0, 1)) != 1) {
			if (read == -1) {
				return -1;
			}
			fail();
		}
		byte bite0 = tempBytes[0];
		value = value | (bite0 & 127);
		if ((bite0 & 128) == 0) {
			return value;
		}
		if (stream.read(tempBytes, 1, 1) != 1) {
			fail();
		}
		byte bite1 = tempBytes[1];
		value = value | ((bite1 & 127) << 7);
		if ((bite1 & 128) == 0) {
			return value;
		}
		if (stream.read(tempBytes, 2, 1) != 1) {
			fail();
		}
		byte bite2 = tempBytes[2];
		value = value | ((bite2 & 127) << 14);
		if ((bite2 & 128) == 0) {
			return value;
		}
		if (stream.read(tempBytes, 3, 1) != 1) {
			fail();
		}
		byte bite3 = tempBytes[3];
		value = value | ((bite3 & 127) << 21);
		return value;
	}

	// Reads in an unsigned byte. FileFormatException if there's an error reading. IOException
	// if the underlying InputStream has a problem.
	public final int readUByte() throws FileFormatException, IOException {
		if (position < limit)
			return (0xFF & (int) buffer[position++]);
		readFully (scratch, 0, 1);
		return 0xFF & (int) scratch[0];
	}

	// Reads in a byte.
	public final byte readByte() throws FileFormatException, IOException {
		return (byte) readUByte ();
	}

	// Reads in a "double" value (8 bytes).
	public final double readDouble() throws FileFormatException, IOException {
		if ((position + 8) <= limit) {
			position += 8;
			return ByteUtils.getDouble(buffer, position - 8);
		}
		readFully(scratch, 0, 8);
		return ByteUtils.getDouble(scratch, 0);
	}

	public final byte[] readBytes(int len) throws FileFormatException, IOException {
		byte[] bytes = new byte[len];
		readFully(bytes, 0, len);
		return bytes;
	}

	// Reads in a signed integer.
	public final int readInt() throws FileFormatException, IOException {

		if ((position + 4) <= limit) {
			position += 4;
			return (0x000000FF & ((int) buffer[position - 4]))
					| (0x0000FF00 & (((int) buffer[position - 3]) << 8)
							& 0x0000FF00)
					| (0x00FF0000 & (((int) buffer[position - 2]) << 16))
					| (0xFF000000 & (((int) buffer[position - 1]) << 24));
		}
		readFully (scratch, 0, 4);
		return (0x000000FF & ((int) scratch[0]))
				| (0x0000FF00 & (((int) scratch[1]) << 8))
				| (0x00FF0000 & (((int) scratch[2]) << 16))
				| (0xFF000000 & (((int) scratch[3]) << 24));
	}

	// Reads in an Excel 'RK' quantity.
	public final double readRk() throws FileFormatException, IOException {
		int raw;
		
		double d;

		if ((position + 4) <= limit) {
			raw = (0x000000FF & ((int) buffer[position]))
					| (0x0000FF00 & (((int) buffer[position + 1]) << 8))
					| (0x00FF0000 & (((int) buffer[position + 2]) << 16))
					| (0xFF000000 & (((int) buffer[position + 3]) << 24));
			position += 4;
		} else
			raw = readInt ();

		if ((raw & 0x02) != 0) // Raw int value -->
			d = (double) (raw >> 2);
		else
			// Normalized shifted float
			d = Double.longBitsToDouble ((raw & 0xFFFFFFFCL) << 32);

		if ((raw & 0x01) != 0) // /100.0
			d /= 100.0;

		return d;
	}

	// Reads in a short.
	public final short readShort() throws FileFormatException, IOException {
		if ((position + 2) <= limit) {
			position += 2;
			return (short) ((0x000000FF & ((int) buffer[position - 2]))
					| (0x0000FF00 & (((int) buffer[position - 1]) << 8)));
		}
		readFully (scratch, 0, 2);
		return (short) ((0x000000FF & ((int) scratch[0]))
				| (0x0000FF00 & (((int) scratch[1]) << 8)));
	}

	public final void skipBytes(int ammount) throws FileFormatException, IOException {
		// Read across Continue records .
		for (int f = 0, g; ammount != 0; ammount -= g)
			if (ammount <= (g = available())) {
				position += ammount;
				break;
			} else {
				position += g;
				f += g;
				readFully (scratch, 0, 1);
				f++;
				ammount--;
			}
	}

	public final ArrayFormula readRichString() throws FileFormatException, IOException {
		byte flags = (byte) readUByte ();

		return readChars(null, flags, readInt ());
	}

	public final ArrayFormula readUnicodeString()
			throws FileFormatException, IOException {
		return readChars(null, 0, readInt ());
	}

	// Reads `pLength' characters from the stream, and possibly the ParagraphMarks
	// from the stream. If `pLength' is 0 or -1, an empty string is returned.
	public final ArrayFormula readChars(TextBuffer target,
			int iFlags,
			int pLength)
			throws FileFormatException, IOException {
		if (pLength == 0 || pLength == -1)
			return new ArrayFormula ();
		if (pLength < 0)
			fail();

		ArrayFormula result = (target);
		if (enabled) {
			boolean hasRuns = (iFlags & 0x01) != 0, hasExtra = (iFlags & 0x02) != 0;

			int complete = 0, x;

			// Only the characters in the current record are read; the rest of
			// the record is skipped.
			if ((x = pLength - complete) > (limit - position) / 2)
				x = (limit - position) / 2;

			if (target == null) {
				if (hasRuns)
					result = target = new TextBuffer (x);
				else
					result = new ArrayFormula (x);
			} else {
				target.paragraphs = null; // Clear pText runs for TextBuffer
				target.clear (); // Clear ArrayFormula
				target.ensureCapacity (x);
			}

			for (int i = 0; i < x; ++i) {
				result.chars[result.count++] = (char) ((0x000000FF & buffer[position])
						| (0x0000FF00 & (((int) buffer[position + 1]) << 8)));
				position += 2;
			}

			complete += x;

			if (complete != pLength) {
				skipBytes(available());
			}

			if (hasRuns) {
				int runCount = readInt ();
				if (runCount <= 0)
					fail();
				short starChar = readShort ();
				short pos = readShort ();

				ArrayList<TextRun> runList = new ArrayList<TextRun>();

				for (int i = 0;;) {
					TextRun run = new TextRun();
					FontProperties pData = sheetRefs.getFont(pos);
					run.font = context.resolveFont(pData);
					run.start = starChar;
					runList.add(run);

					if (++i == runCount)
						break;
					starChar = readShort();
					pos = readShort();
				}
				TextRun runs[] = runList.toArray(new TextRun[runList.size()]);
				target.paragraphs = new ParagraphMarks(runs);
			}
		}
		return result;
	}

	// Read `pLength' bytes from the stream into `pBuf'.
	//
	// The read continues into following "Continue" records; any other record
	// makes it fail.
	public final void readFully(byte[] pBuf, int pStart, int pLength)
			throws FileFormatException, IOException {
		for (int f = 0, g;;) {
			if ((g = pLength - f) > (limit - position))
				g = limit - position;
			System.arraycopy (buffer, position, pBuf, f, g);
			position += g;
			if ((f += g) == pLength)
				return;
			nextRecord();
			if (recordId != 60)
				fail();
		}
	}

	// Closes the underlying stream.
	public final void close() throws IOException {
		if (stream != null)
			stream.close ();
	}

	public static void fail() throws FileFormatException {
		throw new FileFormatException ();
	}
	
	public String readString() throws BookException, IOException {
		ArrayFormula result = readChars(null, 0, readInt ());
		return result.toString();
	}

	public ArrayList<CellRect> readRanges() throws BookException, IOException {
		ArrayList<CellRect> rects = new ArrayList<CellRect>();
		int count = readInt ();
		for (int i = 0; i < count; ++i) {
			int rwtop = readInt ();
			int rwbot = readInt ();
			int colleft= readInt ();
			int colright = readInt ();
			CellRect r = new CellRect(rwtop, colleft, rwbot, colright);
			rects.add (r);
		}
		return rects;
	}

}
