package com.selnotia.biff;

/**
 * The cells a defined name stands for, once calculated: the sheet and its areas.
 */
public class RangeResult extends ParsedReference {

	public RangeResult(SheetData sheet) {
		super(sheet);
	}

	/** True when the result is one area of a sheet, which is put into area. */
	public boolean covers(CellRange2 area) {
		if (getSheet() == null || getRangeCount() != 1)
			return false;
		area.copyFrom(getRange(0));
		return true;
	}
}
