package com.selnotia.sheet;

import com.selnotia.view.PagedDocument;
import com.selnotia.view.PrintDevice;

/**
 * Prints a chart sheet: its chart on the page, inside the margins, as the chart's host lays it
 * out.
 */
public class ChartSheetPrinter implements PagedDocument {
	private final PrintTask task;
	private final WorkSheet chart;
	private int pageCount = -1;

	public ChartSheetPrinter(PrintTask task, WorkSheet chart) {
		this.task = task;
		this.chart = chart;
	}

	private com.selnotia.chart.HandleHost host() {
		return chart.getChartSheet().getHandleHost();
	}

	public void paginate(PrintDevice device) {
		pageCount = host().countPages(device);
	}

	public int getPageCount() {
		if (pageCount < 0)
			throw new AssertionError("assertion:page count not initialized");
		return pageCount;
	}

	public int printPage(PrintDevice device, int pageIndex, int absPageNumber) {
		host().printPage(device, pageIndex);
		return 0;
	}

	/** The page setup of the sheet the chart is on. */
	public com.selnotia.biff.PrintInfo getPrintInfo() {
		return chart.getBook().getPrintInfo();
	}
}
