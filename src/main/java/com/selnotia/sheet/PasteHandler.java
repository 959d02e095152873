package com.selnotia.sheet;

/**
 * A range of a sheet (a table, a pivot range) that may take over a paste of the clipboard
 * copied from its cells: it is asked before the sheet pastes.
 */
public interface PasteHandler extends RangeIndex.Entry {

	/** Pastes into row1..row2, col1..col2 itself; false leaves the paste to the sheet. */
	boolean paste(int row1, int col1, int row2, int col2, boolean clearAfterPaste) throws SheetException;

	/** As paste, with the paste special options. */
	boolean pasteSpecial(int row1, int col1, int row2, int col2, short flags) throws SheetException;
}
