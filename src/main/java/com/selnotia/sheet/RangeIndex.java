package com.selnotia.sheet;

import com.selnotia.util.Collections;

import java.util.ArrayList;

/**
 * The ranges bound to a sheet (merged areas, array formulas, pivot and list ranges, shapes), found
 * by the cells they cover. Each entry carries a key telling its kind; a null key in a query
 * matches every kind of range of cells, the cells of shapes aside (they are found by their key).
 */
public class RangeIndex implements com.selnotia.j.RecordIndex, com.selnotia.core.CopyPolicy.Into {

	/** A rectangle held by the index. */
	public interface Entry extends RangeArea2 {
		Object getKey();
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public void add(Entry entry) {
		entries.add(entry);
	}

	/** Removes that very entry; another one with the same bounds stays. */
	public void remove(Entry entry) {
		for (int i = entries.size() - 1; i >= 0; i--) {
			if (entries.get(i) == entry) {
				entries.remove(i);
				return;
			}
		}
	}

	public int size() {
		return entries.size();
	}

	/** Entries of the kind that share a cell with the rectangle. */
	/** The records of kind (null for every kind) that share a cell with the range. */
	public com.selnotia.j.RecordIndex.RecordIterator find(Object kind, int row1, int col1, int row2, int col2) {
		final Collections.RecordIterator it = query(kind, row1, col1, row2, col2);
		return new com.selnotia.j.RecordIndex.RecordIterator() {
			public boolean hasNext() {
				return it.hasNext();
			}

			public Object next() {
				return it.next();
			}

			public void close() {
				it.close();
			}
		};
	}

	public Collections.RecordIterator query(Object key, int row1, int col1, int row2, int col2) {
		ArrayList<Entry> found = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (matches(key, e) && e.intersects(row1, col1, row2, col2))
				found.add(e);
		}
		return new Walk(found);
	}

	/** Entries of the kind that share a cell with any of the rectangles; each comes once. */
	public Collections.RecordIterator query(Object key, RangeArea2... areas) {
		ArrayList<Entry> found = new ArrayList<Entry>();
		for (Entry e : entries) {
			if (!matches(key, e))
				continue;
			for (RangeArea2 a : areas) {
				if (e.intersects(a.getFirstRow(), a.getFirstCol(), a.getLastRow(), a.getLastCol())) {
					found.add(e);
					break;
				}
			}
		}
		return new Walk(found);
	}

	/**
	 * An entry of the kind asked for: of that key, or for a null key any range of cells (merged,
	 * locked, pivot areas) but the cells of shapes, which are asked for by their own key.
	 */
	private static boolean matches(Object key, Entry e) {
		return key != null ? key == e.getKey() : !(e instanceof ShapeFormat.Entry);
	}

	/** Every range of cells the index holds (merged and pivot areas); the cells of shapes are left out. */
	public Collections.RecordIterator iterate() {
		ArrayList<Entry> ranges = new ArrayList<Entry>();
		for (Entry e : entries)
			if (!(e instanceof ShapeFormat.Entry))
				ranges.add(e);
		return new Walk(ranges);
	}

	/** Every entry of the kind. */
	public Collections.RecordIterator iterate(Object key) {
		return query(key, 0, 0, 1073741823, 32767);
	}

	/** The first entry of the kind holding the cell, or null. */
	public Entry find(int row, int col, Object key) {
		return findFirst(row, col, row, col, key);
	}

	/** The first entry of the kind covering the whole area, or null. */
	public Entry find(RangeArea2 area, Object key) {
		for (Entry e : entries) {
			if (matches(key, e) && e.getFirstRow() <= area.getFirstRow()
					&& e.getLastRow() >= area.getLastRow() && e.getFirstCol() <= area.getFirstCol()
					&& e.getLastCol() >= area.getLastCol())
				return e;
		}
		return null;
	}

	/** The first entry of the kind sharing a cell with the rectangle, or null. */
	public Entry findFirst(int row1, int col1, int row2, int col2, Object key) {
		for (Entry e : entries) {
			if (matches(key, e) && e.intersects(row1, col1, row2, col2))
				return e;
		}
		return null;
	}

	/**
	 * Takes the merged areas of another index as its own, on the sheet standing for theirs in the
	 * copy; used when a sheet is copied whole (SheetModel.copyFields; shapes come with the drawing).
	 */
	public void copyFrom(Object source, com.selnotia.util.CopyInfo copyInfo) {
		Collections.RecordIterator it = ((RangeIndex) source).iterate(MergedRange.KEY);
		while (it.hasNext()) {
			MergedRange range = (MergedRange) it.next();
			MergedRange copy = range.copy(null, 0, 0);
			copy.sheet = copyInfo instanceof CloneSource ? (SheetModel) ((CloneSource) copyInfo).map(range.sheet) : range.sheet;
			add(copy);
		}
	}

	/** Disposes a chain of ranges linked through setNext. */
	public static void releaseChain(MergedRange head) {
		if (head != null)
			head.dispose();
	}

	private static final class Walk implements Collections.RecordIterator {
		private final ArrayList<Entry> found;
		private int pos;

		Walk(ArrayList<Entry> found) {
			this.found = found;
		}

		public boolean hasNext() {
			return found != null && pos < found.size();
		}

		public Object next() {
			return found.get(pos++);
		}

		public void close() {
			pos = found.size();
		}
	}
}
