package com.selnotia.book;

/**
 * The reader of A1 cell references the workbook readers use: the core's RefParser.
 */
public class ReferenceParser extends com.selnotia.core.RefParser {
}
