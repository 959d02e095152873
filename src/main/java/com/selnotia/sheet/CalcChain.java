package com.selnotia.sheet;

/**
 * The calculation order of a book's formula cells as the model keeps it: the stamp a changed
 * formula cell takes, and whether dependencies and blank cells need to be found again after cells
 * moved. Mode 0 or 1 tells that empty slots count for dependencies.
 */
public class CalcChain {
	final Workbook book;
	/** 0 manual, 1 automatic except tables, 2 automatic. */
	public int mode = 2;
	private int stamp;

	public CalcChain(Workbook book) {
		this.book = book;
	}

	/** The stamp of a formula cell that changed; later changes get later stamps. */
	public int nextStamp() {
		return ++stamp;
	}

	/** Cells moved: the formulas are calculated again, their dependencies found anew. */
	public void refreshDependencies() {
		book.formulasChanged();
	}

	/** The chain no longer holds: every formula is calculated again. */
	public void invalidate() {
		book.formulasChanged();
	}

	/** Blank cells that formulas read moved: the formulas are calculated again. */
	public void refreshBlanks() {
		book.formulasChanged();
	}
}
