package com.selnotia.book;

/**
 * The reader of A1 range references the workbook readers use: the core's RangeParser.
 */
public class RangeParser extends com.selnotia.core.RangeParser {
}
