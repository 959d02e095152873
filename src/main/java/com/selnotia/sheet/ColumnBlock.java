package com.selnotia.sheet;

/**
 * An axis of a printed page: it lays out from a start index as many items as fit in the page's
 * extent, up to an end index, after the heading strip and the repeated titles.
 */
public class ColumnBlock extends HeaderBlock {
	/** The start index of the page. */
	public static class Mark {
		int index;

		public int position() {
			return index;
		}

		public int getIndex() {
			return index;
		}
	}

	public final Mark startMark = new Mark();
	/** The start mark, as the sheet printer reads it. */
	public final Mark source = startMark;
	/** The last index the axis may reach: the last one of the sheet in use. */
	public int lastIndex;
	private int endLimit;
	/** The last index of the page, and the far edge of the page's items. */
	public int endIndex, last;
	public int endPosition, usedSize;
	/** The size of the heading strip. */
	public int headerSize, headingSize;

	ColumnBlock(PaneLayout layout, boolean columns) {
		super(layout, columns);
		endLimit = maxIndex;
	}

	public void setStart(int index) {
		startMark.index = index;
		layout();
	}

	public void select(int index) {
		setStart(index);
	}

	public void setEnd(int index) {
		endLimit = index;
		layout();
	}

	public boolean contains(int index) {
		return isVisible(index);
	}

	/** Repeats the items first to last on every page. */
	public void setRepeat(int first, int last) {
		repeatFirst = first;
		repeatLast = last;
	}

	/** Repeats count items from first on every page. */
	public void setExtent(int first, int count) {
		setRepeat(first, first + count - 1);
	}

	/** Lays the page out from its start index. */
	public void layout() {
		headerSize = headingSize = end - start;
		layout(startMark.index, Math.min(endLimit, breakBefore() - 1));
		// a page takes only whole items (the next page starts with the one cut), and at least its
		// first item, even one larger than the page
		while (count > repeatCount() + 1 && items[count - 1].position > extent)
			count--;
		if (count == repeatCount() && isVisible(startMark.index) && startMark.index <= endLimit)
			forceFirst();
		endIndex = last = count > repeatCount() ? items[count - 1].index : startMark.index;
		endPosition = usedSize = getEndPosition();
	}

	public void layoutRange() {
		layout();
	}

	/**
	 * The first manual page break of the sheet after the start of the page, or past the last index;
	 * none when the sheet is fitted to pages.
	 */
	private int breakBefore() {
		com.selnotia.biff.PrintInfo info = layout.sheet != null ? layout.sheet.getPrintInfo() : null;
		int next = info == null || info.isFitToPage() ? -1 : (columns ? info.getColBreaks() : info.getRowBreaks()).nextFrom(startMark.index + 1);
		return next < 0 ? Integer.MAX_VALUE : next;
	}

	private int repeatCount() {
		int n = 0;
		for (int i = 0; i < count; i++) {
			if (items[i].index < startMark.index && repeatFirst >= 0)
				n++;
		}
		return n;
	}

	private void forceFirst() {
		int saved = extent;
		extent = Integer.MAX_VALUE;
		int limit = startMark.index;
		layout(startMark.index, limit);
		extent = saved;
	}
}
