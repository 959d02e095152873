package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;

/**
 * The variants of a book's cell formats that differ from a format in one flag, made once and kept
 * in the book: the merged variant of a format (cells of a merged area) and the locked one.
 */
public class FormatPool {
	final Workbook book;
	private final java.util.IdentityHashMap<CellFormat, CellFormat> merged = new java.util.IdentityHashMap<CellFormat, CellFormat>();
	private final java.util.IdentityHashMap<CellFormat, CellFormat> locked = new java.util.IdentityHashMap<CellFormat, CellFormat>();

	public FormatPool(Workbook book) {
		this.book = book;
	}

	/** The book's format like format but merged (or not). */
	public CellFormat derive(CellFormat format, boolean merge) {
		if (format.merged == merge)
			return format;
		java.util.IdentityHashMap<CellFormat, CellFormat> cache = merged;
		CellFormat v = cache.get(format);
		if (v == null) {
			v = format.clone(this);
			v.merged = merge;
			v.setParent(format.getParent()); // under the format's own style, not a copy of it outside the book
			v = book.addCellFormat(v);
			cache.put(format, v);
		}
		return v;
	}

	/** The book's format like format but locked against changes on a protected sheet. */
	public CellFormat get(CellFormat format) {
		if (format.isLocked())
			return format;
		CellFormat v = locked.get(format);
		if (v == null) {
			v = format.clone(this);
			v.setLocked();
			v.setParent(format.getParent()); // under the format's own style, not a copy of it outside the book
			v = book.addCellFormat(v);
			locked.put(format, v);
		}
		return v;
	}
}
