/*
 * Holds a cell anchor and a name as a copyable, comparable model property, and prints the anchor
 * as text through the book's formula printer. It also carries an index that range formatting can
 * set and test for each pass, starting at -1.
 */
package com.selnotia.sheet;

import com.selnotia.core.Constant;
import com.selnotia.util.CopyInfo;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelProperty;
import com.selnotia.core.ParseOptions;

public class CellAnchorItem extends ModelProperty implements Anchorable {
	public CellAnchor anchor;
	String name;

	@Override
	public Instantiable newInstance(CopyInfo context) {
		return new CellAnchorItem();

	}

	@Override
	public int compare(Constant source) {
		// Only 0 or 1 comes back, never a negative value: 1 when the anchors differ or the names
		// differ, where null against non-null also counts as a difference.
		int result = 0;
		CellAnchorItem property = (CellAnchorItem) source;

		if (this.anchor != null && property.anchor != null) {
			if (!this.anchor.equals(property.anchor)) {
				result = 1;
			}
		} else if (this.anchor != null || property.anchor != null)

			result = 1;
		if (this.name != null && property.name != null) {
			if (!this.name.equals(property.name)) {
				result = 1;
			}
		} else if (this.name != null || property.name != null)

			result = 1;

		return result;

	}

	@Override
	public void copy(Constant source, CopyInfo context) {
		// The context is cast to CloneSource for the anchor copy, so any other CopyInfo kind
		// throws ClassCastException when the anchor is non-null.
		CellAnchorItem property = (CellAnchorItem) source;

		// range limit
		this.anchor = property.anchor == null ? null : property.anchor.copy((CloneSource) context);
		// The name string is shared with the source by reference.
		this.name = property.name;
	}

	public CellAnchor getAnchor() {
		return this.anchor;
	}

	/** The index of the item in the book a range format maps it to in the current pass; -1 for none yet. */
	private int legacyNewIndex = -1;

	public boolean isUnusedIndexFlag() {
		// Any negative index counts as unused, not only -1.
		return legacyNewIndex < 0;
	}

	public int getLegacyNewIndex() {
		return legacyNewIndex;
	}

	public void setLegacyNewIndex(int index) {
		legacyNewIndex = index;
	}

	/**
	 * Hands back the anchor it replaced, so a caller can put it back later.
	 */
	public CellAnchor replaceAnchor(CellAnchor anchor) {
		CellAnchor previous = this.anchor;
		this.anchor = anchor;
		return previous;
	}

	String formatAnchor(Workbook book, int col, int row, ParseOptions indexing) {
		return formatValue(book, this.anchor, col, row, indexing);
	}

	static String formatValue(Workbook book, CellAnchor anchor, int col, int row, ParseOptions indexing) {
		// A null anchor gives null rather than text; col and row go to the printer with the book
		// as the position to print from.
		return anchor == null ? null : book.formulas.getPrinter().print(anchor, book, null, col, row, indexing).toString();
	}

}
