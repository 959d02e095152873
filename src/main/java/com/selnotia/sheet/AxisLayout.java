package com.selnotia.sheet;

/**
 * An axis of a pane of the sheet view as the cell editor moves through it: the first and last
 * index it shows and the pixels its cells take.
 */
public class AxisLayout extends ColumnBlock {
	/** The near and far edges of the cells shown, and the edge of the pane. */
	public int startPos, endPos, limit;
	/** The first index the pane may show: frozen panes stop at their split. */
	int minIndex;

	AxisLayout(PaneLayout layout, boolean columns) {
		super(layout, columns);
	}

	/** Lays the pane's items out from index from. */
	void layoutPane(int from) {
		layout(from, maxIndex);
		startPos = end;
		endPos = getEndPosition();
		limit = extent;
	}

	public int getFirst() {
		return firstIndex;
	}

	/** The last index shown whole, or the first one when none is. */
	@Override
	public int getLast() {
		for (int i = count; i-- > 0; ) {
			if (isWhole(i))
				return items[i].index;
		}
		return firstIndex;
	}

	/** The first index the pane shows. */
	public int firstVisible() {
		return count > 0 ? items[0].index : firstIndex;
	}

	/**
	 * Sets the point's column (or row, on the row axis) to the index at the pixel pos; the
	 * nearest index when pos lies off the items and nearest is set, else false.
	 */
	public boolean locate(int pos, CellPoint point, boolean nearest) {
		int index = nearest ? nearestIndex(pos) : indexAt(pos);
		if (index < 0)
			return false;
		if (columns)
			point.setCol(index);
		else
			point.setRow(index);
		return true;
	}

	/**
	 * The index to, kept within the indexes the pane may show, moving away from from past the hidden ones (from when
	 * only hidden ones lie that way).
	 */
	public int clamp(int from, int to) {
		if (to < minIndex)
			return Math.min(minIndex, Math.max(from, 0));
		to = Math.min(to, maxIndex);
		for (int step = to < from ? -1 : 1; to != from && layout.sheet != null; ) {
			com.selnotia.biff.RowNode line = columns ? layout.sheet.getColInfo(to) : layout.sheet.getRowInfo(to);
			if (!line.isHidden())
				return to;
			to = step > 0 ? Math.max(to, line.lastIndex) + 1 : Math.min(to, line.firstIndex) - 1;
			if (to < minIndex || to > maxIndex)
				return from;
		}
		return to;
	}
}
