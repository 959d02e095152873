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

	/**
	 * The chart fills the paper within the margins of the chart sheet's page setup: the device
	 * measures the page by its clip, in its pixels, as it does with no view's component.
	 */
	public int printPage(PrintDevice device, int pageIndex, int absPageNumber) {
		com.selnotia.chart.HandleHost host = host();
		double[] margins = {host.getLeftMargin(), host.getTopMargin(), host.getRightMargin(), host.getBottomMargin()};
		host.setLeftMargin(task.getLeftMargin());
		host.setTopMargin(task.getTopMargin());
		host.setRightMargin(task.getRightMargin());
		host.setBottomMargin(task.getBottomMargin());
		java.awt.Graphics2D g = device.getGraphics();
		device.setup(null, g, null, false, device.getFontFamily());
		g.clipRect(0, 0, com.selnotia.print.Units.toPixelsX(device, task.getPaperWidth()),
				com.selnotia.print.Units.toPixelsY(device, task.getPaperHeight()));
		try {
			host.printPage(device, pageIndex);
		} finally {
			host.setLeftMargin(margins[0]);
			host.setTopMargin(margins[1]);
			host.setRightMargin(margins[2]);
			host.setBottomMargin(margins[3]);
		}
		return 0;
	}

	/** The page setup of the sheet the chart is on. */
	public com.selnotia.biff.PrintInfo getPrintInfo() {
		return chart.getBook().getPrintInfo();
	}
}
