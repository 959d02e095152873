package com.selnotia.sheet;

import com.selnotia.biff.NamedItem;

/**
 * What a hyperlink of a sheet holds, as callers read it: its kind (the id), its address (the
 * name), its tool tip (the title) and the cells it covers written as a reference (the
 * description), with the text mark inside the target.
 */
public class HyperlinkRecord implements NamedItem {

	private final int type;
	private final String address;
	private final String toolTip;
	private final String textMark;
	private final int row1, col1, row2, col2;

	public HyperlinkRecord(int type, String address, String toolTip, String textMark, int row1, int col1, int row2,
			int col2) {
		this.type = type;
		this.address = address;
		this.toolTip = toolTip;
		this.textMark = textMark;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
	}

	/** The sheet's link the record stands for (its getters read it, HyperLinkUtil.of changes it); null for a record of its own. */
	private com.selnotia.merge.HyperLinkUtil link;

	public HyperlinkRecord setLink(com.selnotia.merge.HyperLinkUtil link) {
		this.link = link;
		return this;
	}

	public com.selnotia.merge.HyperLinkUtil getLink() {
		return link;
	}

	public int getId() {
		return link != null ? link.getId() : type;
	}

	public String getName() {
		return link != null ? link.getName() : address;
	}

	public String getTitle() {
		return link != null ? link.getTitle() : toolTip;
	}

	/** The cells, as A1 or A1:B2. */
	public String getDescription() {
		if (link != null)
			return link.getDescription();
		String first = cellName(row1, col1);
		return row1 == row2 && col1 == col2 ? first : first + ":" + cellName(row2, col2);
	}

	public String getTextMark() {
		return textMark;
	}

	public int getRow1() {
		return row1;
	}

	public int getCol1() {
		return col1;
	}

	public int getRow2() {
		return row2;
	}

	public int getCol2() {
		return col2;
	}

	private static String cellName(int row, int col) {
		StringBuilder sb = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			sb.insert(0, (char) ('A' + (c - 1) % 26));
		return sb.append(row + 1).toString();
	}
}
