package com.selnotia.merge;

import com.selnotia.biff.CellRange;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.NamedItem;

/**
 * An item of a sheet that covers a range of cells: a merged area, or a hyperlink with its type,
 * address, shown text and tooltip. As a NamedItem its id is the link type, its name the address,
 * its title the tooltip and its description the range.
 */
public class HyperLinkUtil implements NamedItem {

	private int type;
	private String url;
	private String showString;
	private String toolTip;
	private CellRange range;

	/** An item over range; a CellRange is kept as it is, so that setRange changes it. */
	public HyperLinkUtil(CellRange2 range) {
		this.range = range instanceof CellRange ? (CellRange) range : new CellRange(range);
	}

	/** The item behind a named item of a sheet. */
	public static HyperLinkUtil of(NamedItem item) {
		if (item instanceof com.selnotia.sheet.HyperlinkRecord && ((com.selnotia.sheet.HyperlinkRecord) item).getLink() != null)
			return ((com.selnotia.sheet.HyperlinkRecord) item).getLink();
		return (HyperLinkUtil) item;
	}

	public int getId() {
		return type;
	}

	public String getName() {
		return url;
	}

	public String getTitle() {
		return toolTip;
	}

	/** The range in A1 style. */
	public String getDescription() {
		CellRange2 range = getRange();
		return a1(range.getFirstRow(), range.getFirstCol())
				+ (range.getRowCount() == 1 && range.getColCount() == 1 ? "" : ":" + a1(range.getLastRow(), range.getLastCol()));
	}

	private static String a1(int row, int col) {
		StringBuilder b = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			b.insert(0, (char) ('A' + (c - 1) % 26));
		return b.append(row + 1).toString();
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getShowString() {
		return showString;
	}

	public void setShowString(String showString) {
		this.showString = showString;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	/** The cells of the item (a subclass may keep them otherwise). */
	public CellRange2 getRange() {
		return range;
	}

	public void setRange(CellRange2 range) {
		getRange().copyFrom(range);
	}

	public boolean intersects(int row1, int col1, int row2, int col2) {
		return getRange().intersects(new CellRange2(row1, col1, row2, col2));
	}
}
