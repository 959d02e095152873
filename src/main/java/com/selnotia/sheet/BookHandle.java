package com.selnotia.sheet;

/**
 * A workbook as the editors and other books reach it: whether formulas wait for a calculation,
 * and the calculation itself.
 */
public interface BookHandle {

	/** Formulas of the book wait for a calculation. */
	boolean isDirty();

	void recalc();

	/** The sheet at index. */
	SheetModel get(int index);
}
