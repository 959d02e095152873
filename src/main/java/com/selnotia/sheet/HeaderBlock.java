package com.selnotia.sheet;

/**
 * One axis of the layout of a pane: the columns across or the rows down that the pane shows, with
 * their pixel positions. The header strip of the axis (the row headers across, the column headers
 * down) lies from start to end; the cells follow it up to extent.
 */
public class HeaderBlock {
	/** An item of the axis shown: its index, and its far edge in pixels. */
	public static class Item {
		public int index;
		public int position;
		int size;

		public int getSize() {
			return size;
		}
	}

	final PaneLayout layout;
	/** The column axis, across; else the row axis, down. */
	final boolean columns;
	/** The header strip. */
	public int start, end;
	/** The far edge of the area the cells may take. */
	public int extent;
	/** The first index shown. */
	public int firstIndex, first;
	public int count;
	public Item[] items = new Item[0];
	/** The largest index the axis may show. */
	int maxIndex;
	/** The indexes repeated before the first index (print titles); repeatFirst < 0 for none. */
	int repeatFirst = -1, repeatLast = -1;

	HeaderBlock(PaneLayout layout, boolean columns) {
		this.layout = layout;
		this.columns = columns;
		maxIndex = columns ? 32767 : 1073741823;
	}

	/** The size of the item in pixels; 0 when it is hidden. */
	public int sizeOf(int index) {
		return layout.sizeOf(columns, index);
	}

	public boolean isVisible(int index) {
		return index >= 0 && index <= maxIndex && sizeOf(index) > 0;
	}

	private Item item(int i) {
		if (i >= items.length) {
			Item[] grown = new Item[Math.max(16, items.length * 2)];
			System.arraycopy(items, 0, grown, 0, items.length);
			items = grown;
		}
		if (items[i] == null)
			items[i] = new Item();
		return items[i];
	}

	/**
	 * Lays the items out from index from, after the header strip and any repeated items, up to
	 * extent or to the index last.
	 */
	void layout(int from, int last) {
		firstIndex = first = from;
		count = 0;
		int pos = end;
		if (repeatFirst >= 0) {
			for (int i = repeatFirst; i <= repeatLast && i < from && pos < extent; i++)
				pos = add(i, pos);
		}
		for (int i = from; i <= last && i <= maxIndex && pos < extent; i++)
			pos = add(i, pos);
	}

	private int add(int index, int pos) {
		int size = sizeOf(index);
		if (size <= 0)
			return pos;
		Item it = item(count++);
		it.index = index;
		it.size = size;
		it.position = pos + size;
		return it.position;
	}

	/** The far edge of the last item laid out. */
	public int getEndPosition() {
		return count == 0 ? end : items[count - 1].position;
	}

	/** The index at the pixel pos, or -1 outside the items. */
	public int indexAt(int pos) {
		if (pos < end)
			return -1;
		for (int i = 0; i < count; i++) {
			if (pos < items[i].position)
				return items[i].index;
		}
		return -1;
	}

	/**
	 * The index at pos, or the nearest one: the first when pos lies before the items, the next
	 * past the last one shown after them.
	 */
	public int nearestIndex(int pos) {
		int index = indexAt(pos);
		if (index >= 0)
			return index;
		if (count == 0)
			return firstIndex;
		if (pos < end)
			return Math.max(0, items[0].index - 1);
		return Math.min(maxIndex, items[count - 1].index + 1);
	}

	/** The near edge of the item in pixels, or -1 when it is not laid out. */
	public int positionOf(int index) {
		for (int i = 0; i < count; i++) {
			if (items[i].index == index)
				return items[i].position - items[i].size;
		}
		return -1;
	}

	/** The far edge of the item in pixels, or -1 when it is not laid out. */
	public int endOf(int index) {
		for (int i = 0; i < count; i++) {
			if (items[i].index == index)
				return items[i].position;
		}
		return -1;
	}

	/** The last index laid out, or the first index when none is. */
	public int getLast() {
		return count == 0 ? firstIndex : items[count - 1].index;
	}

	/** True when the item lies wholly within the extent. */
	boolean isWhole(int i) {
		return items[i].position <= extent;
	}
}
