package com.selnotia.sheet;

/**
 * A compiled formula as the sheet model holds it: the formula of a cell, a defined name, a
 * validation or a control's linked cell. The formula engine's compiled formula (AddinState)
 * is one.
 */
public interface CellAnchor {

	/** The formula of a range of cells entered together (an array formula). */
	boolean isArray();

	/** The formula calls HYPERLINK, so its cell is shown as a link. */
	boolean isHyperlink();

	/** A copy for a cell copied with the context. */
	CellAnchor copy(CloneSource context);

	/** The cells of a formula that is a reference alone into span; false for any other formula. */
	boolean fillSpan(CellSpan span);

	/** The sheet the reference names; null when it names none. */
	SheetImpl getSheet();

	// ---- the range of an array formula (0 for the formula of one cell)

	int getFirstRow();

	int getFirstCol();

	int getLastRow();

	int getLastCol();

	/** Makes the formula the array formula of the range. */
	void setBounds(com.selnotia.formula.TokenVisitor book, int firstRow, int firstCol, int lastRow, int lastCol);

	default int getRow1() {
		return getFirstRow();
	}

	default int getCol1() {
		return getFirstCol();
	}

	default int getRow2() {
		return getLastRow();
	}

	default int getCol2() {
		return getLastCol();
	}

	default int firstRow() {
		return getFirstRow();
	}

	default int firstCol() {
		return getFirstCol();
	}

	default int lastRow() {
		return getLastRow();
	}

	default int lastCol() {
		return getLastCol();
	}

	/** The formula is shared by the cells of a range: an array formula. */
	default boolean isShared() {
		return isArray();
	}

	/** Moves the range of the array formula to the given one. */
	default void setRange(com.selnotia.formula.TokenVisitor book, int firstRow, int firstCol, int lastRow, int lastCol) {
		setBounds(book, firstRow, firstCol, lastRow, lastCol);
	}

	/**
	 * Makes the formula entered at firstRow, firstCol the array formula of the range it is filled
	 * into; the bounds need no more of the engine than the range.
	 */
	default void prepareFill(FormulaEvaluator engine, int firstRow, int firstCol, int lastRow, int lastCol) {
		setBounds(null, firstRow, firstCol, lastRow, lastCol);
	}
}
