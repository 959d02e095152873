package com.selnotia.biff;

/**
 * A change of cells that the calculation engine hears of: the sheet and the range changed.
 */
public class SheetEvent {
	public final SheetData sheet;
	public final CellRange2 range;

	public SheetEvent(SheetData sheet, CellRange2 range) {
		this.sheet = sheet;
		this.range = range;
	}
}
