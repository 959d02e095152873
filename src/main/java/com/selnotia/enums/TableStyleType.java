package com.selnotia.enums;

/**
 * The parts of a table a table style formats, under the names the files give them (the type of
 * a tableStyleElement). A style lists the parts it formats; later parts in this order are drawn
 * over earlier ones.
 */
public enum TableStyleType implements TableStyleElement {
	wholeTable, headerRow, totalRow, firstColumn, lastColumn, firstRowStripe, secondRowStripe,
	firstColumnStripe, secondColumnStripe, firstHeaderCell, lastHeaderCell, firstTotalCell,
	lastTotalCell, firstSubtotalColumn, secondSubtotalColumn, thirdSubtotalColumn, firstSubtotalRow,
	secondSubtotalRow, thirdSubtotalRow, blankRow, firstColumnSubheading, secondColumnSubheading,
	thirdColumnSubheading, firstRowSubheading, secondRowSubheading, thirdRowSubheading,
	pageFieldLabels, pageFieldValues;

	/** True when name is the file name of a part, as valueOf takes it. */
	public static boolean isKnown(String name) {
		for (TableStyleType t : values())
			if (t.name().equals(name))
				return true;
		return false;
	}
}
