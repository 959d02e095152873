package com.selnotia.sheet;

/**
 * The ranges of a data validation as the SpreadsheetML reader collects them: a list of ranges.
 */
public class CellRangeList extends RangeList {
}
