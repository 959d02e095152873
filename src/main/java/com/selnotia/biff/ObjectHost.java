package com.selnotia.biff;

/**
 * What new drawn objects of a sheet are made for: the sheet they go on and the text settings
 * their text boxes start with.
 */
public interface ObjectHost {
	SheetData getSheet();

	/** The text settings (alignment, orientation) a new object's text box takes. */
	TextRecord getTextStyle();
}
