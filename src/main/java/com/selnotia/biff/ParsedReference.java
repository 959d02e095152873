package com.selnotia.biff;

import java.util.ArrayList;

/**
 * The cells a reference text stands for, once read and calculated: the sheet and its areas; none
 * when the text is not a reference.
 */
public class ParsedReference implements ValueSource {
	private final SheetData sheet;
	private final ArrayList<CellRange2> areas = new ArrayList<>();

	public ParsedReference(SheetData sheet) {
		this.sheet = sheet;
	}

	/** Adds an area of the reference. */
	public void add(CellRange2 area) {
		areas.add(new CellRange2(area));
	}

	@Override
	public int getRangeCount() {
		return areas.size();
	}

	@Override
	public CellRange2 getRange(int index) {
		return areas.get(index);
	}

	@Override
	public SheetData getSheet() {
		return sheet;
	}

	/** Puts the sheet and the areas into list; false when the text was no reference. */
	public boolean getRanges(RangeList list) {
		if (areas.isEmpty() || sheet == null)
			return false;
		list.fill(this);
		return true;
	}
}
