package com.selnotia.biff;

/**
 * Writes what the formulas of a book refer to outside their sheet into a binary file: it
 * numbers the books, sheets and names that the formulas use (resetState, finish), so that their
 * tokens can be written with those numbers, and writes the SUPBOOK, EXTERNNAME and EXTERNSHEET
 * records of them.
 */
public interface FormulaWriter extends com.selnotia.util.Copyable2 {

	/**
	 * Numbers what the formulas of sheet (of the whole book for null) refer to; full numbers the
	 * books, sheets and names for the file.
	 */
	void resetState(SheetData sheet, boolean full);

	/** Numbers everything the formulas of the book refer to, before the file is written. */
	void finish();

	/** Writes the SUPBOOK, EXTERNNAME and EXTERNSHEET records. */
	void writeSheetRecords(XlsWriter s) throws Exception;

	/** Some references could not be kept in the format written. */
	boolean isFlagged();
}
