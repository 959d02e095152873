package com.selnotia;

/**
 * Kinds of extra sheet properties read through WorkBook.getSheetProperty.
 */
public enum SheetVarType {
	/** the list of RangeArea objects kept with the sheet */
	SHEET_RANGES
}
