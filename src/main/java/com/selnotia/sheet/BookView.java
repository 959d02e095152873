package com.selnotia.sheet;

/**
 * A view of a workbook: which sheets it shows selected and which is active. Each view has a
 * number in its book; the sheets keep their per-view settings (SheetView) under it.
 */
public interface BookView {

	int getId();

	Workbook getWorkbook();

	int getActiveIndex();

	boolean isSelected(int sheet);

	/** The number of the view in its book, as getId. */
	int getIndex();

	/** Sizes the columns of the range to their content; false when this view can't measure it. */
	boolean autoFitColumns(SheetModel sheet, int row1, int col1, int row2, int col2, boolean rows) throws com.selnotia.core.BookException;

	/**
	 * Follows an edit of rows or columns (op: insert, delete, copy) in what the view keeps per
	 * line; true when the view took it over.
	 */
	boolean handleEdit(SheetModel sheet, int op, int index, int copyFrom, int count, boolean isCol) throws com.selnotia.core.BookException;
}
