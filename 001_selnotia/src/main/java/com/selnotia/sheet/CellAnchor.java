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
}
