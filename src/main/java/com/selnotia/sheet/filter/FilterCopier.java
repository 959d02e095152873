package com.selnotia.sheet.filter;

import com.selnotia.sheet.CellRect;
import com.selnotia.util.XlsException;

/**
 * Puts an auto filter on a range of a sheet, as the engine makes one from its range: the range is
 * set, then createAutoFilter applies the sheet's filter to it.
 */
public class FilterCopier {

	private final FilterManager manager;
	private final CellRect range = new CellRect();
	private boolean hasRange;

	public FilterCopier(FilterManager manager) {
		this.manager = manager;
	}

	/** The range the filter will be on, its first row the headers. */
	public void setRange(CellRect range) {
		this.range.copyFrom(range);
		hasRange = true;
	}

	public CellRect getRange() {
		return range;
	}

	/** The sheet's auto filter, applied to the range set. */
	public AutoFilter createAutoFilter() throws XlsException {
		if (!hasRange)
			throw new com.selnotia.sheet.CalcException();
		AutoFilterImpl filter = manager.createAutoFilter(range.getFirstRow(), range.getFirstCol(),
				range.getLastRow(), range.getLastCol());
		filter.apply();
		return filter;
	}
}
