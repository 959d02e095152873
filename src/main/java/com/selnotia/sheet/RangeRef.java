package com.selnotia.sheet;

/**
 * A reference to a rectangle of cells, on a sheet of its own or on the sheet it is used from:
 * the ranges of a selection, of conditional formats and of copies.
 */
public interface RangeRef extends RangeArea2 {

	/** The sheet referred to, or null for the sheet the reference is used from. */
	default SheetModel getSheet() {
		return null;
	}

	/** Puts the sheet and the cells referred to into info; false when they can't be told. */
	default boolean resolve(RangeInfo info) {
		info.sheet = getSheet();
		info.set(getFirstRow(), getFirstCol(), getLastRow(), getLastCol());
		return !info.isEmpty();
	}
}
