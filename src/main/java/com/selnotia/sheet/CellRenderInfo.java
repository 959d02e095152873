package com.selnotia.sheet;

import com.selnotia.core.ArrayFormula;

/**
 * What a view paints of one visible cell, kept between paints and reset for each: its cell or the
 * value a formula shows, its format, the merged area it starts, and how its text was laid out.
 */
public class CellRenderInfo {

	/** The cell shown, or null for an empty cell. */
	public Cell cell;
	/** The text a formula shows (its value, or its formula when formulas are shown); null otherwise. */
	public ArrayFormula value;
	public com.selnotia.biff.CellFormat format;
	/** The merged area the cell lies in, or null. */
	public CellRect mergedCell;
	/** The layout of the cell's text from the last paint, or null to lay it out anew. */
	public Object textLayout;
	public boolean formula;
	public boolean clipped;
	public boolean empty = true;

	/** No cell: nothing is shown. */
	public void clear() {
		cell = null;
		value = null;
	}

	/** The cell is shown with its own value and format. */
	public void setCell(Cell cell) {
		this.cell = cell;
		this.value = null;
		this.format = cell.format;
	}

	/** The cell is shown with the text given (a formula's evaluation). */
	public void setCellValue(Cell cell, ArrayFormula value) {
		this.cell = cell;
		this.value = value;
		this.format = cell.format;
	}

	/** A value is shown. */
	public boolean hasContent() {
		return value != null ? value.count > 0 : cell != null && cell.hasContent();
	}
}
