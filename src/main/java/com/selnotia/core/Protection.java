package com.selnotia.core;

/**
 * The protection word of a cell format as a range format keeps it: the style the format is
 * linked to (its parent style).
 */
public interface Protection extends FormatGroup {

	/** The field of the linked style. */
	FormatFields.Kind LINKED_STYLE = new FormatFields.Kind("linkedStyle");

	/** The style the format is based on; null for none. */
	com.selnotia.biff.CellFormat getLinkedStyle();
}
