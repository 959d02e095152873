package com.selnotia.biff;

/**
 * What drawings of a book take the places of cells from: the layout of each sheet.
 */
public interface DataSource {
	SheetLayout getSheetLayout(int sheetIndex);

	/** What is allowed on the sheet shown, as its protection says (isAllowed). */
	SheetData getPermissions();
}
