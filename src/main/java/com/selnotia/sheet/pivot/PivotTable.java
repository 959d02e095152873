package com.selnotia.sheet.pivot;

/**
 * A pivot table of a sheet as a formula being edited reads it when a cell of its data area is
 * picked: the data range, and a cursor that tells the field and items of a cell.
 */
public interface PivotTable {
	PivotCursor getCursor();

	com.selnotia.sheet.CellSpan getDataRange();
}
