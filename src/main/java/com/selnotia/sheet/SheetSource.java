package com.selnotia.sheet;

/**
 * What holds sheets by their index (a book), as the range formats read and write blocks of sheets.
 */
public interface SheetSource {

	SheetImpl getSheet(int index);
}
