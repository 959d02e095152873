package com.selnotia.sheet;

/**
 * The tables (list objects) of a sheet of the book (SheetImpl), as its table parts are read into
 * it and structured references find them: the sheet's one table list (SheetImpl makes it the
 * list the sheet's getTables gives).
 */
public class PivotFieldList extends TableList {

	public PivotFieldList() {
	}
}
