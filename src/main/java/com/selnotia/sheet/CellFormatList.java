package com.selnotia.sheet;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.BiffTable;
import com.selnotia.biff.CellFormat;

/**
 * The cell formats of a workbook by their number, as cells, rows and columns use them. The list
 * is the book's style table (BiffBook.styleTable), the one the file writers write: there is one
 * list of cell formats.
 */
public class CellFormatList {

	private final BiffTable<CellFormat> formats;

	public CellFormatList(Workbook book) {
		formats = book.styleTable;
		// The book fills the list with its own defaults (Workbook.initDefaultStyles).
		formats.clear();
	}

	public int size() {
		return formats.size();
	}

	/** The format numbered i, or null for an empty or missing slot. */
	public CellFormat getFormat(int i) {
		return i >= 0 && i < formats.size() ? formats.get(i) : null;
	}

	/** The format numbered i; the default format for an empty or missing slot. */
	public CellFormat resolveFormat(int i) {
		CellFormat f = getFormat(i);
		return f != null ? f : getDefaultFormat();
	}

	public void setFormat(int i, CellFormat format) {
		ensureSize(i + 1);
		formats.set(i, format);
	}

	/** Makes room for count formats; new slots are empty. */
	public void ensureSize(int count) {
		while (formats.size() < count)
			formats.add(null);
	}

	/** The format cells get when none is set: format 15, as the file formats have it. */
	public CellFormat getDefaultFormat() {
		return getFormat(BiffBook.DEFAULT_FORMAT);
	}

	/** The book's format equal to format; format itself, added, when there is none. */
	public CellFormat intern(CellFormat format) {
		for (int i = 0; i < formats.size(); i++) {
			CellFormat f = formats.get(i);
			if (f == format || f != null && f.compare(format, (com.selnotia.util.CopyInfo) null) == 0)
				return f;
		}
		formats.add(format);
		return format;
	}

	/** A format taken from another book or sheet, as this book keeps it. */
	public CellFormat adjust(CellFormat format, boolean copy) {
		return intern(format);
	}

	public CellFormat adjustForSheet(CellFormat format) {
		return intern(format);
	}

	/** Marks the formats from start on unused; using them marks them used again. */
	public void markUnused(int start) {
		for (int i = start; i < formats.size(); i++)
			if (formats.get(i) != null)
				formats.get(i).setUnusedIndexFlag();
	}

	public boolean hasUnused(int start) {
		for (int i = start; i < formats.size(); i++)
			if (formats.get(i) != null && formats.get(i).isUnusedIndexFlag())
				return true;
		return false;
	}

	/** Drops the formats from start on that stayed unused; the others keep their order. */
	public void compact(int start) {
		for (int i = formats.size(); --i >= start;)
			if (formats.get(i) == null || formats.get(i).isUnusedIndexFlag())
				formats.remove(i);
	}

	public void clear() {
		formats.clear();
	}

	public void shrink() {
		formats.trimToSize();
	}
}
