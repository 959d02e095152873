package com.selnotia.sheet;

/**
 * What the last read of a workbook found: the file format's code, the code page of a text file,
 * whether the file was read-only and whether it carried document properties.
 */
public class LoadInfo implements ReadResult {
	final Workbook book;
	/** The code of the format read: 11 binary workbook, 3 text, 15 Unicode text... */
	public short format;
	public int codepage;
	public boolean readOnly;
	public boolean hasProperties;
	/** Writing keeps the state of the last read (format, code page) as a new LoadInfo. */
	public final boolean writing;

	public LoadInfo(Workbook book) {
		this.book = book;
		this.writing = false;
	}

	/** A new state that starts from previous. */
	public LoadInfo(LoadInfo previous, boolean writing) {
		this.book = previous != null ? previous.book : null;
		this.writing = writing;
		if (previous != null) {
			format = previous.format;
			codepage = previous.codepage;
			readOnly = previous.readOnly;
			hasProperties = previous.hasProperties;
		}
	}

	public short getFormat() {
		return format;
	}

	public short getStatus() {
		return format;
	}
}
