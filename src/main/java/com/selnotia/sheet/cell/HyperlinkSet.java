package com.selnotia.sheet.cell;

import com.selnotia.sheet.Cell;
import com.selnotia.sheet.RangeArea2;
import com.selnotia.sheet.SheetModel;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The hyperlinks of a sheet that share a cell with a rectangle.
 */
public class HyperlinkSet {

	private final ArrayList<Hyperlink> links = new ArrayList<Hyperlink>();
	/** The cell each one-cell link sits on when the set is made. */
	private final IdentityHashMap<Cell, Hyperlink> byCell = new IdentityHashMap<Cell, Hyperlink>();

	/** The links on the rectangle, or null when there is none. */
	public static HyperlinkSet of(SheetModel sheet, int row1, int col1, int row2, int col2) {
		HyperlinkSet set = new HyperlinkSet();
		for (int i = 0; i < sheet.getHyperlinkCount(); i++) {
			Hyperlink h = sheet.getHyperlinkAt(i);
			if (h.getRange().intersects(row1, col1, row2, col2)) {
				set.links.add(h);
				Cell c = sheet.getCell(h.getRange().getFirstRow(), h.getRange().getFirstCol());
				if (c != null && !h.getRange().isMultiCell())
					set.byCell.put(c, h);
			}
		}
		return set.links.isEmpty() ? null : set;
	}

	public static HyperlinkSet forRange(SheetModel sheet, RangeArea2 range) {
		return of(sheet, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

	public int size() {
		return links.size();
	}

	public Hyperlink get(int i) {
		return links.get(i);
	}

	/**
	 * A cell of a sorted block moves to row, col; a link on exactly that one cell goes with it.
	 */
	public void moveCell(Cell cell, int row, int col) {
		Hyperlink h = cell == null ? null : byCell.get(cell);
		if (h != null)
			h.getRange().set(row, col, row, col);
	}
}
