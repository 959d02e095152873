package com.selnotia.sheet;

/**
 * A block of cells by its first and last rows and columns, as a pivot table's location gives it
 * (a CellRect is one).
 */
public interface CellBlock extends RangeArea2 {
}
