package com.selnotia.biff;

/**
 * How a sheet is printed: paper, orientation, scale or fit to pages, margins (in inches),
 * headers and footers, centering, what is printed besides the cells, and page breaks. The settings
 * the first commit's page setup keeps (print.PageSetup) are kept there, under its names; this adds
 * what the XLS file keeps besides.
 */
public class PageSetup extends com.selnotia.print.PageSetup {
	/** Headers and footers for even and first pages, and how they follow the page. */
	public static class HeaderFooter {
		public boolean differentOddEven;
		public boolean differentFirst;
		public boolean scaleWithDoc = true;
		public boolean alignMargins = true;
		public String evenHeader;
		public String evenFooter;
		public String firstHeader;
		public String firstFooter;
	}

	/** The printer settings below aren't valid. */
	public boolean noPrintSettings;
	public short horizontalResolution = 600;
	public short verticalResolution = 600;
	public final PageBreakList rowBreaks = new PageBreakList();
	public final PageBreakList columnBreaks = new PageBreakList();
	private final HeaderFooter headerFooter = new HeaderFooter();

	public PageSetup() {
		landscape = centerHorizontally = centerVertically = blackAndWhite = draftQuality = printNotes = false;
		layoutValid = true;
		printGridlines = false;
		leftMargin = rightMargin = 0.75;
		topMargin = bottomMargin = 1.0;
		headerMargin = footerMargin = 0.5;
		zoomPercent = 100;
		paperSize = 9;
		pagesWide = pagesTall = copies = pagesPerSheet = 1;
		printAreaWidth = printAreaHeight = -1;
	}

	@Override
	public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
		return new PageSetup();
	}

	/** A setting changed: the pages are laid out again when next printed. */
	@Override
	public void notifyChanged() {
		layoutValid = false;
	}

	public HeaderFooter getHeaderFooter() {
		return headerFooter;
	}
}
