package com.selnotia.biff;

/**
 * The book a sheet belongs to, as the users of a sheet (Sheet.getBook, a selection moving over
 * its sheet) see it: its name, its sheets and whether its structure is locked.
 */
public interface WorkbookContext {

	String getName();

	int getSheetCount();

	SheetData getSheet(int i);

	boolean isLocked();

	/** The settings texts are read and written with (locale, character sets). */
	com.selnotia.util.CacheOwner getOptions();

	/** The context the text typed into the book's cells is read in. */
	default com.selnotia.util.CacheOwner getEditContext() {
		return getOptions();
	}
}
