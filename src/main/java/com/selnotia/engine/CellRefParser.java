package com.selnotia.engine;

/**
 * The reader of A1 cell and range references the streaming workbook reader uses: the core's
 * CellRefParser.
 */
public class CellRefParser extends com.selnotia.core.CellRefParser {
}
