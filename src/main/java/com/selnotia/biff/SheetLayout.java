package com.selnotia.biff;

import com.selnotia.draw.DirtyRect;

/**
 * The places of the cells of a sheet, in twips from its top-left corner: rows by their heights,
 * columns by their widths (kept in 256ths of a character of about 105 twips).
 */
public class SheetLayout {
	private final SheetData sheet;

	public SheetLayout(SheetData sheet) {
		this.sheet = sheet;
	}

	/** The left edge of a column. */
	public int getColumnX(int col) {
		int x = 0;
		for (RowNode n = sheet.columns.first; n != null && n.getFirst() < col; n = n.next) {
			int last = Math.min(n.getLast(), col - 1);
			if (!n.hidden)
				x += (last - n.getFirst() + 1) * (n.size * 105 / 256);
		}
		return x;
	}

	/** The top edge of a row. */
	public int getRowY(int row) {
		int y = 0;
		for (RowNode n = sheet.rows.first; n != null && n.getFirst() < row; n = n.next) {
			int last = Math.min(n.getLast(), row - 1);
			if (!n.hidden)
				y += (last - n.getFirst() + 1) * n.size;
		}
		return y;
	}

	/**
	 * The rectangle from a cell position to another, each a cell with an offset in twips into it,
	 * into out.
	 */
	public void getBounds(int row1, short dy1, int col1, short dx1, int row2, short dy2, int col2, short dx2, DirtyRect out) {
		out.set(getColumnX(col1) + dx1, getRowY(row1) + dy1, getColumnX(col2) + dx2, getRowY(row2) + dy2);
	}
}
