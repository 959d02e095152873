package com.selnotia.sheet;

/**
 * A record a sheet places on a range of cells (a merged area), as an edit of the range chains
 * the records it takes off the sheet.
 */
public interface SheetRecord {

	/** The kind of the merged areas in the sheet's index. */
	Object KIND = MergedRange.KEY;

	SheetRecord next();

	void setNext(SheetRecord next);

	/** Takes the record off sheet; with render, the rows it covered are laid out again. */
	void detach(SheetModel sheet, boolean render);
}
