package com.selnotia.sheet;

/**
 * Where a drawn object of a sheet lies: the cells from its top left corner to its bottom right one
 * (a ChartAnchor is one).
 */
public interface ShapeAnchor extends RangeArea2, com.selnotia.picture.Anchor {
}
