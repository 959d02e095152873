package com.selnotia.biff;

/**
 * The settings of all rows, or all columns, of a sheet as runs of equal settings (RowNode)
 * covering the indexes 0 to the last one.
 */
public class RowList {
	public RowNode first;
	/** Rows are visible unless set otherwise. */
	public boolean visible = true;
	/** The deepest outline level in use. */
	public int maxLevel;
	/** Summary rows come before their details. */
	public boolean summaryFirst;
	private final int defaultSize;

	public RowList(int lastIndex, int defaultSize, CellFormat format) {
		this.defaultSize = defaultSize;
		first = new RowNode(0, lastIndex);
		first.size = defaultSize;
		first.format = format;
	}

	public RowNode first() {
		return first;
	}

	public int getDefaultSize() {
		return defaultSize;
	}

	/** The run holding index i; the last run for an index past the end. */
	public RowNode getNode(int i) {
		RowNode n = first;
		while (n.next != null && n.lastIndex < i)
			n = n.next;
		return n;
	}

	public RowNode rowAt(int i) {
		return getNode(i);
	}

	/** Splits the runs so that one starts at index i; returns it. */
	private RowNode splitAt(int i) {
		RowNode n = getNode(i);
		if (n.firstIndex == i || i > n.lastIndex)
			return n;
		RowNode tail = new RowNode(n, i, n.lastIndex);
		n.lastIndex = i - 1;
		tail.next = n.next;
		if (tail.next != null)
			tail.next.prev = tail;
		tail.prev = n;
		n.next = tail;
		return tail;
	}

	/**
	 * Isolates first..last in runs of their own, so that settings can change there alone; returns
	 * the first of them.
	 */
	public RowNode isolate(int first, int last) {
		RowNode start = splitAt(first);
		if (last < Integer.MAX_VALUE)
			splitAt(last + 1);
		return start;
	}

	/** Joins neighbouring runs with equal settings. */
	public void merge() {
		for (RowNode n = first; n != null && n.next != null;) {
			if (n.sameAs(n.next)) {
				RowNode gone = n.next;
				n.lastIndex = gone.lastIndex;
				n.next = gone.next;
				if (n.next != null)
					n.next.prev = n;
			}
			else
				n = n.next;
		}
	}

	/** Gives the rows first..last the format the operation maps their format to. */
	public void apply(int first, int last, CellRangeOp op) {
		for (RowNode n = isolate(first, last); n != null && n.firstIndex <= last; n = n.next) {
			n.format = op.indexCell(n.format);
			n.isDefault = false;
		}
		merge();
	}

	public void applyRange(int first, int last, CellRangeOp op) {
		apply(first, last, op);
	}

	public void setHidden(int first, int last, boolean hidden) {
		for (RowNode n = isolate(first, last); n != null && n.firstIndex <= last; n = n.next) {
			n.hidden = hidden;
			n.isDefault = false;
		}
		merge();
	}

	public void setSize(int first, int last, int size) {
		for (RowNode n = isolate(first, last); n != null && n.firstIndex <= last; n = n.next) {
			n.size = size;
			n.autoHeight = false;
			n.isDefault = false;
		}
		merge();
	}

	public void setLevel(int first, int last, int level) {
		for (RowNode n = isolate(first, last); n != null && n.firstIndex <= last; n = n.next) {
			n.level = level;
			n.isDefault = false;
		}
		if (level > maxLevel)
			maxLevel = level;
		merge();
	}
}
