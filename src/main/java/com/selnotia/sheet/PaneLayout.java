package com.selnotia.sheet;

import com.selnotia.graphics.Bounds;
import com.selnotia.graphics.Session;

/**
 * The layout of a pane of a sheet: the rows and columns it shows, where they lie in pixels, and
 * the area its cells take. Sizes follow the sheet's row heights and column widths, its zoom and
 * the resolution of the device shown on.
 */
public class PaneLayout {
	/** The resolution of the device the layout is made for. */
	public static class Units {
		public int dpi = 96;
	}

	public final Units units = new Units();
	public final AxisLayout rows = new AxisLayout(this, false);
	public final AxisLayout cols = new AxisLayout(this, true);
	/** The pane's client area, headers included, where the mouse tools take a press (the cells alone: copyTo). */
	public final Bounds area = new Bounds();
	/** The whole pane, headers included, as edges. */
	public final Session bounds = new Session();
	SheetModel sheet;
	int zoom = 100;
	/** The pane of the sheet view this lays out: 3 top left, 1 top right, 2 bottom left, 0 bottom right. */
	int pane = 3;

	/** The width of a character of the default font, in pixels at the layout's zoom. */
	double charWidth() {
		return 7.0 * units.dpi / 96 * zoom / 100;
	}

	/** The size of a row or column in pixels; 0 when hidden. */
	int sizeOf(boolean columns, int index) {
		if (sheet == null)
			return 0;
		if (columns) {
			if (sheet.isColHidden(index))
				return 0;
			return (int) Math.round(sheet.getColWidth(index) * charWidth() / 256.0);
		}
		if (sheet.isRowHidden(index))
			return 0;
		return (int) Math.round(sheet.getRowHeight(index) * (double) units.dpi / 1440 * zoom / 100);
	}

	/** The width of the row headers: the digits of the largest row number shown, and a margin. */
	int rowHeaderWidth(int lastRow) {
		int digits = Integer.toString(Math.max(lastRow + 1, 1000)).length();
		return (int) Math.round((digits + 1) * charWidth());
	}

	/** The height of the column headers: that of a row of the default height. */
	int columnHeaderHeight() {
		return sheet == null ? 0 : (int) Math.round(sheet.getDefaultRowHeight() * (double) units.dpi / 1440 * zoom / 100);
	}

	/** The area of the pane's cells, as edges. */
	public void copyTo(Session session) {
		session.set(cols.end, rows.end, Math.max(cols.end, cols.extent), Math.max(rows.end, rows.extent));
	}

	/** Updates the cell area from the axes. */
	void updateArea() {
		area.set(cols.start, rows.start, Math.max(0, cols.extent - cols.start), Math.max(0, rows.extent - rows.start));
		bounds.set(cols.start, rows.start, cols.extent, rows.extent);
		if (cache != null)
			cache.invalidate();
	}

	private com.selnotia.pivot.PivotCache cache;

	/** What the layers painted over the pane keep of their last paint, made when first asked for. */
	public com.selnotia.pivot.PivotCache getCache() {
		if (cache == null)
			cache = new com.selnotia.pivot.PivotCache();
		return cache;
	}

	/**
	 * Sets session to the pixels from the top left corner of the cell at row1, col1 to that of the
	 * cell at row2, col2 (the cells before them), each moved by its offset in pixels, not clipped to
	 * the pane; unchanged when the pane shows none of the cells.
	 */
	public void setRange(int row1, short rowOffset1, int col1, short colOffset1, int row2, short rowOffset2, int col2,
			short colOffset2, Session session) {
		if (!collectCells(row1, col1, Math.max(row1, row2 - 1), Math.max(col1, col2 - 1), session, false, false))
			return;
		session.set(session.left + colOffset1, session.top + rowOffset1, session.right + colOffset2, session.bottom + rowOffset2);
	}

	/** The same as setRange. */
	public void fill(int row1, short rowOffset1, int col1, short colOffset1, int row2, short rowOffset2, int col2,
			short colOffset2, Session session) {
		setRange(row1, rowOffset1, col1, colOffset1, row2, rowOffset2, col2, colOffset2, session);
	}

	/** The area of the pane's cells, as edges. */
	public Session getBounds() {
		Session s = new Session();
		copyTo(s);
		return s;
	}

	/** Sets session to the area of the pane's cells (the clip of what is painted in the pane). */
	public void apply(Session session) {
		copyTo(session);
	}

	/**
	 * Sets the pixel rectangle of the cells row1..row2, col1..col2 that the pane shows into
	 * session, clipped to the pane; false when the pane shows none of them.
	 */
	public boolean collectCells(int row1, int col1, int row2, int col2, Session session, boolean clip, boolean visibleOnly) {
		int left = edge(cols, col1, col2, true), right = edge(cols, col1, col2, false);
		int top = edge(rows, row1, row2, true), bottom = edge(rows, row1, row2, false);
		if (left < 0 || top < 0)
			return false;
		if (clip) {
			left = Math.max(left, cols.end);
			top = Math.max(top, rows.end);
			right = Math.min(right, cols.extent);
			bottom = Math.min(bottom, rows.extent);
		}
		session.set(left, top, right, bottom);
		return !visibleOnly || left < right && top < bottom;
	}

	/** The near (or far) pixel edge of the part of first..last the axis shows, or -1. */
	private static int edge(HeaderBlock axis, int first, int last, boolean near) {
		int result = -1;
		for (int i = 0; i < axis.count; i++) {
			HeaderBlock.Item item = axis.items[i];
			if (item.index >= first && item.index <= last) {
				if (near)
					return item.position - item.size;
				result = item.position;
			}
		}
		if (result < 0 && axis.count > 0 && !near) {
			// the range runs on past the last item shown
			HeaderBlock.Item lastItem = axis.items[axis.count - 1];
			if (first <= lastItem.index && last > lastItem.index)
				result = lastItem.position;
		}
		return result;
	}

	/**
	 * Sets pos to the cell at the pixel x, y, or to the nearest one the pane shows; -1 for a row or
	 * column when the point lies on the headers.
	 */
	public void locate(int x, int y, CellPosition pos, boolean extend, boolean nearest) {
		int col = x < cols.end && cols.end > cols.start && x >= cols.start ? -1 : cols.nearestIndex(x);
		int row = y < rows.end && rows.end > rows.start && y >= rows.start ? -1 : rows.nearestIndex(y);
		pos.setPosition(row, col);
	}
}
