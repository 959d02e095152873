package com.selnotia.biff;

/**
 * The link table of a book as an XLS file holds it, between the sheets (BOUNDSHEET) and the
 * defined names: the books the formulas refer to (SUPBOOK), their names (EXTERNNAME) and the
 * sheet ranges of the references (EXTERNSHEET). prepare numbers what the formulas use; the 3-D
 * references and names of the formulas are then written with those numbers.
 */
public class PrintRecords {
	private final FormulaWriter links;

	public PrintRecords(FormulaWriter links) {
		this.links = links;
	}

	/** Numbers the books, sheets and names the formulas of the book use. */
	public void prepare() {
		links.finish();
	}

	public void writeTo(XlsWriter out) throws Exception {
		links.writeSheetRecords(out);
	}

	/** Some references could not be kept in the file, which then holds less than the book. */
	public boolean hasPending() {
		return links.isFlagged();
	}
}
