package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;
import com.selnotia.format.ParagraphMarks;

/**
 * A view of an engine's range of cells (SheetCalc) through which its cells are read and entered:
 * directly, guarded, or through the handlers of the range.
 */
public interface CellView extends com.selnotia.util.Reusable {

	/** The text of the first cell as it is entered. */
	String getFormula() throws com.selnotia.core.BookException;

	/** Enters the text into the cells; the flags of what changed. */
	int setFormula(String text) throws com.selnotia.core.BookException;

	int setFormula(ArrayFormula text) throws com.selnotia.core.BookException;

	int setFormula(ArrayFormula text, ParagraphMarks marks) throws com.selnotia.core.BookException;

	int getMinCol();

	int getMaxCol();

	int getMinRow();

	int getMaxRow();
}
