package com.selnotia.biff;

import java.util.ArrayList;

/**
 * Areas of one sheet that an operation works on, such as the list, criteria and output ranges of
 * a filter: the sheet and its areas in the order given.
 */
public class RangeList {
	/** The sheet of the areas; null while the list has none. */
	public SheetData sheet;
	private final ArrayList<CellRange2> ranges = new ArrayList<>();

	public RangeList() {
	}

	public void clear() {
		ranges.clear();
		sheet = null;
	}

	public int getCount() {
		return ranges.size();
	}

	public CellRange2 getRange(int index) {
		return ranges.get(index);
	}

	/** The index-th area, as the bounds the operation is limited to. */
	public CellRange2 getBoundRange(int index) {
		return ranges.get(index);
	}

	/** Adds an area of the list's sheet. */
	public void add(CellRange2 range) {
		ranges.add(new CellRange2(range));
	}

	/** Takes the sheet and the areas of a source of values, such as the ranges of a reference. */
	public void fill(ValueSource source) {
		sheet = source.getSheet();
		ranges.clear();
		for (int i = 0; i < source.getRangeCount(); i++)
			ranges.add(new CellRange2(source.getRange(i)));
	}

	/** Takes the sheet and the areas of another list. */
	public void assign(RangeList other) {
		if (other == this)
			return;
		sheet = other.sheet;
		ranges.clear();
		for (CellRange2 r : other.ranges)
			ranges.add(new CellRange2(r));
	}

	/** Every area of other lies on this list's sheet, within one of this list's areas. */
	public boolean contains(RangeList other) {
		if (other == null || other.sheet != sheet)
			return false;
		for (CellRange2 o : other.ranges) {
			boolean inside = false;
			for (CellRange2 r : ranges) {
				if (r.getFirstRow() <= o.getFirstRow() && o.getLastRow() <= r.getLastRow()
						&& r.getFirstCol() <= o.getFirstCol() && o.getLastCol() <= r.getLastCol()) {
					inside = true;
					break;
				}
			}
			if (!inside)
				return false;
		}
		return true;
	}
}
