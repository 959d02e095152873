package com.selnotia.engine;

/**
 * What a new sheet of a book is made from: a sheet whose settings it takes, or none (null) for a
 * blank sheet.
 */
public interface SheetTemplate {

	/** The sheet the new one takes its settings from. */
	com.selnotia.sheet.SheetImpl getSource();
}
