package com.selnotia.sheet;

/**
 * A record of the sheet's range index, as a search over an area finds it: a merged area.
 */
public interface CellRecord extends RangeArea2 {
}
