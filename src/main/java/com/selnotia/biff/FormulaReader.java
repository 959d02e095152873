package com.selnotia.biff;

/**
 * Turns the formulas of a binary file into the book's formulas while the file is read: the
 * tokens of a cell, shared or name formula, and the references to other sheets and books
 * (SUPBOOK, EXTERNSHEET and EXTERNNAME records) that those tokens point into.
 */
public interface FormulaReader {

	/**
	 * The formula of length bytes of tokens at data[offset]; nameSize bytes hold the tokens with
	 * the constants of their arrays. The formula is read for the cell at currentRow,
	 * currentCol of sheet (null for a defined name); options 0x8000 reads a shared formula whose
	 * relative references follow each cell.
	 */
	Evaluation compileTokens(byte[] data, int offset, int length, int nameSize, SheetData sheet, int currentRow,
			int currentCol, int options);

	/** Where the last formula read ends, its array constants included. */
	int getParsedEnd();

	/**
	 * The formula of length bytes of tokens at data[offset] as the sheet model holds a formula;
	 * null for none. See compileTokens.
	 */
	default com.selnotia.sheet.CellAnchor parse(byte[] data, int offset, int length, int nameSize, SheetData sheet,
			int currentRow, int currentCol, int options) {
		return (com.selnotia.sheet.CellAnchor) compileTokens(data, offset, length, nameSize, sheet, currentRow, currentCol,
				options);
	}

	/** Where the last formula read ends: the position the reader goes on from. */
	default int getPosition() {
		return getParsedEnd();
	}

	/**
	 * A book that formulas refer to (SUPBOOK): the book itself (biffEmulated), the add-in
	 * functions (local), or another book by its name with its sheet names.
	 */
	void addExternSheet(boolean biffEmulated, boolean local, String externSheetName, String[] tableNames);

	/** A name of the last book added (EXTERNNAME). */
	void addDefinedName(String name, boolean builtin, int flags);

	/**
	 * Entry index of the EXTERNSHEET record: the sheets offset1 to offset2 of the book added as
	 * sheetIndex; ref is the number of entries.
	 */
	void addReference(int ref, int index, int sheetIndex, int offset1, int offset2);

	/** Binds the other books the file refers to, once the whole file is read. */
	void resolveAllExternBooks() throws com.selnotia.util.ReferenceException;
}
