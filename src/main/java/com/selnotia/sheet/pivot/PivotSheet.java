package com.selnotia.sheet.pivot;

import com.selnotia.sheet.CellRect;

/**
 * A pivot table as a sheet view marks it: the cells it covers.
 */
public interface PivotSheet {

	CellRect getRange();
}
