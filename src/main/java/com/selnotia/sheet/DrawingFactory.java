package com.selnotia.sheet;

/**
 * The drawing factory of a book's engine: it makes the objects of the sheet the book's view shows,
 * through a builder it has from the start.
 */
public class DrawingFactory extends DrawingSheetFactory {

	public DrawingFactory(Workbook book) {
		super(book);
		createBuilder();
	}
}
