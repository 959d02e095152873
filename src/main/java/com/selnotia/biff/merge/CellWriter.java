package com.selnotia.biff.merge;

import com.selnotia.biff.CellRange;
import com.selnotia.biff.XlsWriter;
import com.selnotia.merge.HyperLinkUtil;
import com.selnotia.biff.CellRange2;

import java.io.IOException;

/**
 * Writes the hyperlinks of a sheet into an XLS file: an HLINK record each (its range, the link as
 * a URL or file moniker or a place in the book, its shown text), and an HLINKTOOLTIP record for a
 * link with a tooltip. Link types are those of HyperLink: 0 a range of the book, 1 and 2 a URL, 3
 * and 4 a file, 5 a network path.
 */
public class CellWriter {
	/** The class id of a hyperlink object. */
	public static final byte[] HLINK_CLSID = guid(0x79EAC9D0, 0xBAF9, 0x11CE, 0x8C8200AA004BA90BL);
	/** The class id of a URL moniker. */
	public static final byte[] URL_MONIKER = guid(0x79EAC9E0, 0xBAF9, 0x11CE, 0x8C8200AA004BA90BL);
	/** The class id of a file moniker. */
	public static final byte[] FILE_MONIKER = guid(0x00000303, 0x0000, 0x0000, 0xC000000000000046L);

	/** Link options: a moniker follows, the link is absolute, it has a shown text, a place in the book. */
	public static final int HAS_MONIKER = 0x01, ABSOLUTE = 0x02, HAS_DISPLAY = 0x14, HAS_LOCATION = 0x08;

	private final XlsWriter out;

	public CellWriter(XlsWriter out) {
		this.out = out;
	}

	private static byte[] guid(int d1, int d2, int d3, long d4) {
		byte[] b = new byte[16];
		for (int i = 0; i < 4; i++)
			b[i] = (byte) (d1 >> (8 * i));
		b[4] = (byte) d2;
		b[5] = (byte) (d2 >> 8);
		b[6] = (byte) d3;
		b[7] = (byte) (d3 >> 8);
		for (int i = 0; i < 8; i++)
			b[8 + i] = (byte) (d4 >> (8 * (7 - i)));
		return b;
	}

	/** A text as a count of characters (with the closing NUL) and the UTF-16 characters. */
	private void writeCountedText(String s) throws IOException {
		out.writeInt(s.length() + 1);
		writeChars(s);
	}

	private void writeChars(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			out.writeShort((short) s.charAt(i));
		out.writeShort((short) 0);
	}

	public void write(HyperLinkUtil link) throws IOException {
		CellRange2 r = link.getRange();
		int type = link.getId();
		String address = link.getName() != null ? link.getName() : "";
		String shown = link.getShowString();
		out.beginRecord(440);
		out.writeRow(r.getFirstRow());
		out.writeRow(r.getLastRow());
		out.writeColumn(r.getFirstCol());
		out.writeColumn(r.getLastCol());
		out.writeBytes(HLINK_CLSID);
		out.writeInt(2);
		int flags = (type == 0 ? HAS_LOCATION : HAS_MONIKER) | (type == 1 || type == 3 || type == 5 ? ABSOLUTE : 0)
				| (shown != null ? HAS_DISPLAY : 0);
		out.writeInt(flags);
		if (shown != null)
			writeCountedText(shown);
		if (type == 0)
			writeCountedText(address);
		else if (type == 3 || type == 4) {
			// file moniker: the number of "..\" before the path, the path in 8-bit characters,
			// then the path again in UTF-16
			out.writeBytes(FILE_MONIKER);
			int up = 0;
			String path = address;
			while (path.startsWith("..\\")) {
				up++;
				path = path.substring(3);
			}
			out.writeShort((short) up);
			out.writeInt(path.length() + 1);
			for (int i = 0; i < path.length(); i++)
				out.writeByte((byte) path.charAt(i));
			out.writeByte((byte) 0);
			out.writeShort((short) 0xFFFF);
			out.writeShort((short) 0xDEAD);
			out.writePadding(20);
			out.writeInt(6 + path.length() * 2);
			out.writeInt(path.length() * 2);
			out.writeShort((short) 3);
			for (int i = 0; i < path.length(); i++)
				out.writeShort((short) path.charAt(i));
		}
		else {
			out.writeBytes(URL_MONIKER);
			out.writeInt((address.length() + 1) * 2);
			writeChars(address);
		}
		out.endRecord();
		String tip = link.getTitle();
		if (tip != null && tip.length() > 0) {
			out.beginRecord(2048);
			out.writeShort((short) 2048);
			out.writeRow(r.getFirstRow());
			out.writeRow(r.getLastRow());
			out.writeColumn(r.getFirstCol());
			out.writeColumn(r.getLastCol());
			writeChars(tip);
			out.endRecord();
		}
	}
}
