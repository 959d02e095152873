package com.selnotia.sheet;

/**
 * The header and footer of a printed sheet, as codes: the text of each with its &amp;L, &amp;C and
 * &amp;R sections and its fields.
 */
public interface HeaderFooterSettings {
	String getHeaderCode();

	String getFooterCode();
}
