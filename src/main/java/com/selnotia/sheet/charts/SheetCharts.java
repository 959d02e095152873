package com.selnotia.sheet.charts;

import com.selnotia.sheet.ChartCollection;
import com.selnotia.sheet.SheetModel;
import com.selnotia.util.LazyHolder;

/**
 * The auto filter of a sheet as its holder makes it when first asked for: the one filter the
 * engine applies, the file readers set and the XLS writer writes.
 */
public class SheetCharts extends com.selnotia.sheet.filter.AutoFilterImpl implements ChartCollection, LazyHolder.Value {

	public SheetCharts(SheetModel sheet) {
		super(sheet);
	}

	protected SheetCharts(SheetCharts source, com.selnotia.util.CopyInfo info) {
		super(source, info);
	}

	@Override
	public com.selnotia.util.Copyable2 createCopy(com.selnotia.util.CopyInfo info) {
		return new SheetCharts(this, info);
	}
}
