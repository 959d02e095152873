package com.selnotia.core;

import com.selnotia.util.BuiltinFormat;
import com.selnotia.util.FormatWriter;

import java.util.ArrayList;

/**
 * The number formats of a book: the built-in formats by their ids, then the book's own formats
 * in the order they were added. A format's index is its id in the table.
 */
public class FormatTable {

	/** The codes of the built-in formats by id; ids without a code are null. */
	public final String[] builtins;
	/** The same codes, as the formatting code reads them. */
	public final String[] builtInFormats;
	private final int id;
	private final ArrayList formats = new ArrayList();

	public FormatTable(int id) {
		this.id = id;
		builtins = new String[50];
		for (int i = 0; i < builtins.length; i++)
			builtins[i] = BuiltinFormat.formatCode(i);
		builtInFormats = builtins;
		for (int i = 0; i < builtins.length; i++)
			formats.add(builtins[i] != null ? new FormatWriter(i, true) : null);
	}

	public int getId() {
		return id;
	}

	/** The format with index, or null. */
	public synchronized FormatWriter getFormat(int index) {
		return index >= 0 && index < formats.size() ? (FormatWriter) formats.get(index) : null;
	}

	public FormatWriter formatAt(short index) {
		return getFormat(index);
	}

	/** The index of the format with the same code, added when the table has none. */
	public synchronized int add(FormatWriter format) {
		String code = format.toString();
		for (int i = 0; i < formats.size(); i++) {
			FormatWriter f = (FormatWriter) formats.get(i);
			if (f != null && f.toString().equals(code))
				return i;
		}
		format.index = formats.size();
		formats.add(format);
		return format.index;
	}

	public synchronized int size() {
		return formats.size();
	}
}
