package com.selnotia.sheet;

/**
 * A cell rectangle the engine passes to the range operations (copy, paste, insert).
 */
public class RangeRect extends CellRect {

	public RangeRect(int firstRow, int firstCol, int lastRow, int lastCol) {
		super(firstRow, firstCol, lastRow, lastCol);
	}

	public RangeRect(RangeArea2 range) {
		super(range);
	}

	/**
	 * The ranges of a selection as an array, for the calls that take the ranges at once.
	 */
	public static class RangeList extends com.selnotia.sheet.RangeList {

		public RangeRect[] getItems() {
			RangeRect[] items = new RangeRect[getCount()];
			for (int i = 0; i < items.length; i++)
				items[i] = new RangeRect(get(i));
			return items;
		}
	}
}
