package com.selnotia.sheet.filter;

import com.selnotia.sheet.SheetModel;
import com.selnotia.util.XlsException;

/**
 * The auto filter of a sheet, made when first asked for: the engine creates it over a range,
 * asks whether it hides rows, and shows all the rows again.
 */
public class FilterManager {

	private final SheetModel sheet;

	public FilterManager(SheetModel sheet) {
		this.sheet = sheet;
	}

	/** The sheet's auto filter (the one its holder keeps); empty (size 0) while none is applied. */
	public AutoFilterImpl getAutoFilter() {
		return (AutoFilterImpl) sheet.getCharts();
	}

	/** The auto filter for the range, to be applied: the sheet's, set to the range. */
	public AutoFilterImpl createAutoFilter(int row1, int col1, int row2, int col2) {
		AutoFilterImpl f = getAutoFilter();
		f.setArea(row1, col1, row2, col2);
		return f;
	}

	/** True when a column of the filter has criteria that hide rows. */
	public boolean isFiltering() {
		AutoFilterImpl filter = getAutoFilter();
		return filter.getCellCount() > 0 && filter.hasSelection();
	}

	/** Shows every row the filter hides; with clearCriteria the criteria of its columns go too. */
	public void showAll(boolean clearCriteria) throws XlsException {
		getAutoFilter().refresh(clearCriteria);
	}
}
