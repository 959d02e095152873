package com.selnotia.sheet;

/** The view settings of a book's sheets as the engine shows them (gridlines, headers, zeros...). */
public class SheetRenderer extends com.selnotia.biff.SheetView {

	public SheetRenderer(Workbook book) {
		super(book);
	}
}
