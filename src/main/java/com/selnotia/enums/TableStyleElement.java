package com.selnotia.enums;

/**
 * A part of a table that a custom table style formats, as WorkBook.CreateTableStyle takes them:
 * the parts are the constants of TableStyleType, named here as well.
 */
public interface TableStyleElement {
	TableStyleType wholeTable = TableStyleType.wholeTable;
	TableStyleType headerRow = TableStyleType.headerRow;
	TableStyleType totalRow = TableStyleType.totalRow;
	TableStyleType firstColumn = TableStyleType.firstColumn;
	TableStyleType lastColumn = TableStyleType.lastColumn;
	TableStyleType firstRowStripe = TableStyleType.firstRowStripe;
	TableStyleType secondRowStripe = TableStyleType.secondRowStripe;
	TableStyleType firstColumnStripe = TableStyleType.firstColumnStripe;
	TableStyleType secondColumnStripe = TableStyleType.secondColumnStripe;
	TableStyleType firstHeaderCell = TableStyleType.firstHeaderCell;
	TableStyleType lastHeaderCell = TableStyleType.lastHeaderCell;
	TableStyleType firstTotalCell = TableStyleType.firstTotalCell;
	TableStyleType lastTotalCell = TableStyleType.lastTotalCell;
}
