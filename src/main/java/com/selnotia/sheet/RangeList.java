package com.selnotia.sheet;

import java.util.ArrayList;

/**
 * A list of cell rectangles, such as the areas of a defined name, a selection or a print area.
 */
public class RangeList {

	private final ArrayList<CellRect> ranges = new ArrayList<CellRect>();

	public RangeList() {
	}

	/** A list holding a copy of the range. */
	public RangeList(RangeArea2 range) {
		add(range);
	}

	public int size() {
		return ranges.size();
	}

	public int getCount() {
		return ranges.size();
	}

	public CellRect get(int i) {
		return ranges.get(i);
	}

	public CellRect getRange(int i) {
		return ranges.get(i);
	}

	public int getRangeCount() {
		return size();
	}

	/** Some range is whole rows (all the columns). */
	public boolean hasWholeRows() {
		for (int i = 0; i < size(); i++)
			if (get(i).isWholeRows())
				return true;
		return false;
	}

	/** Some range is whole columns (all the rows). */
	public boolean hasWholeColumns() {
		for (int i = 0; i < size(); i++)
			if (get(i).isWholeColumns())
				return true;
		return false;
	}

	/** Some range is the whole sheet. */
	public boolean isWholeSheet() {
		for (int i = 0; i < size(); i++)
			if (get(i).isAllCells())
				return true;
		return false;
	}

	/** Adds a copy of the range. */
	public void add(RangeArea2 range) {
		ranges.add(new CellRect(range));
	}

	/** Adds the cell at row, col as a range of its own. */
	public void addRange(int row, int col) {
		ranges.add(new CellRect(row, col));
	}

	/** Copies the range at index into out. */
	public void copyTo(int index, CellRect out) {
		out.copyFrom(get(index));
	}

	/** The list becomes the one range given. */
	public void setBounds(int row1, int col1, int row2, int col2) {
		clear();
		add(new CellRect(row1, col1, row2, col2));
	}

	public void clear() {
		ranges.clear();
	}

	/** True when a range with the same bounds is in the list. */
	public boolean contains(RangeArea2 range) {
		return ranges.contains(new CellRect(range));
	}

	/** Removes the range with the same bounds; with all, every one of them. */
	public void remove(RangeArea2 range, boolean all) {
		CellRect r = new CellRect(range);
		if (all)
			ranges.removeIf(r::equals);
		else
			ranges.remove(r);
	}

	/** Cuts the rectangle out of every range; the parts outside it stay. */
	public void subtract(RangeArea2 cut) {
		ArrayList<CellRect> rest = new ArrayList<CellRect>();
		for (CellRect r : ranges) {
			for (CellRect part : r.subtract(cut))
				rest.add(part);
		}
		ranges.clear();
		ranges.addAll(rest);
	}

	/**
	 * Drops ranges covered by another one, and joins two ranges that together form a rectangle,
	 * until nothing changes.
	 */
	public void normalize() {
		boolean changed = true;
		while (changed) {
			changed = false;
			outer:
			for (int i = 0; i < ranges.size(); i++) {
				CellRect a = ranges.get(i);
				for (int j = 0; j < ranges.size(); j++) {
					if (i == j)
						continue;
					CellRect b = ranges.get(j);
					if (a.covers(b.getFirstRow(), b.getFirstCol(), b.getLastRow(), b.getLastCol())) {
						ranges.remove(j);
						changed = true;
						break outer;
					}
					boolean sameCols = a.getFirstCol() == b.getFirstCol() && a.getLastCol() == b.getLastCol();
					boolean sameRows = a.getFirstRow() == b.getFirstRow() && a.getLastRow() == b.getLastRow();
					if (sameCols && b.getFirstRow() <= a.getLastRow() + 1 && b.getLastRow() >= a.getFirstRow() - 1
							|| sameRows && b.getFirstCol() <= a.getLastCol() + 1 && b.getLastCol() >= a.getFirstCol() - 1) {
						a.union(b.getFirstRow(), b.getFirstCol(), b.getLastRow(), b.getLastCol());
						ranges.remove(j);
						changed = true;
						break outer;
					}
				}
			}
		}
	}

	/** A list with copies of the ranges. */
	public Object clone(CloneSource context) {
		RangeList copy = new RangeList();
		for (CellRect r : ranges)
			copy.add(r);
		return copy;
	}
}
