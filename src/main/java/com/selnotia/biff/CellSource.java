package com.selnotia.biff;

/**
 * A value that may refer to cells: a single cell, an area, ranges of several sheets or a list of
 * ranges. toCellRange gives the cells it refers to, or null.
 */
public interface CellSource {
    CellRangeRef toCellRange();
}
