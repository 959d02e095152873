package com.selnotia.sheet;

import com.selnotia.shape.Shape;

/**
 * The handle of a chart on a sheet, as the sheet's list of graphic objects hands it out: the
 * shape is the chart's own sheet (a WorkSheet whose content is the chart).
 */
public class ChartObject extends ShapeNode implements com.selnotia.biff.ChartBook {

	public ChartObject(Shape shape) {
		super(shape);
	}

	/** The sheet that holds the chart. */
	public WorkSheet getChartSheet() {
		return (WorkSheet) getShape();
	}

	/** The chart, as it is printed (getPrinter) and drawn. */
	public WorkSheet getChart() {
		return getChartSheet();
	}

	// ---- the chart as the records an XLS file keeps in a substream of its own

	public int count() {
		return 1;
	}

	/** Reads the chart's data from its cells before it is written. */
	public void flush() {
		getChartSheet().refreshData();
	}

	/** The records of the chart. */
	public void writeRecords(com.selnotia.biff.XlsWriter out) throws Exception {
		getChartSheet().writeRecords(out);
	}
}
