package com.selnotia.core;

import com.selnotia.sheet.CellRef;
import com.selnotia.sheet.CellSpan;

/**
 * Reads A1 references of cells and ranges as the file readers give them ("B3", "$B$3", "A1:C4",
 * "A:C", "2:5", after an optional sheet name), through a RefParser.
 */
public class CellRefParser {

	private final RefParser parser = new RefParser();

	/** The range of ref, or null when it is not a reference. */
	public CellSpan parse(String ref) {
		return parser.parseRange(ref);
	}

	/** The range of ref (as parse). */
	public CellSpan parseRange(String ref) {
		return parser.parseRange(ref);
	}

	/** The first cell of ref, or null when it is not a reference. */
	public CellRef parseCell(String ref) {
		CellSpan span = parser.parseRange(ref);
		return span != null ? new CellRef(span.getFirstRow(), span.getFirstCol()) : null;
	}

	/** Reads the cell of ref into cell; false, and cell unchanged, when ref is no reference. */
	public boolean readCell(CellRef cell, String ref) {
		CellSpan span = parser.parseRange(ref);
		if (span == null)
			return false;
		cell.row = span.getFirstRow();
		cell.col = span.getFirstCol();
		return true;
	}
}
