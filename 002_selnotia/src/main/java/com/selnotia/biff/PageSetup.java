package com.selnotia.biff;

/**
 * How a sheet is printed: paper, orientation, scale or fit to pages, margins (in inches),
 * headers and footers, centering, what is printed besides the cells, and page breaks.
 */
public class PageSetup {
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

	public String header;
	public String footer;
	public short paperSize = 9;
	public short scale = 100;
	public int pageStart = 1;
	public boolean autoFirstPage = true;
	public boolean fitToPage;
	public int fitWidth = 1;
	public int fitHeight = 1;
	/** Pages are numbered across, then down. */
	public boolean overThenDown;
	public boolean landscape;
	/** The printer settings below aren't valid. */
	public boolean noPrintSettings;
	public boolean blackAndWhite;
	public short resolution = 600;
	public short verticalResolution = 600;
	public int copies = 1;
	public double leftMargin = 0.75;
	public double rightMargin = 0.75;
	public double topMargin = 1.0;
	public double bottomMargin = 1.0;
	public double headerMargin = 0.5;
	public double footerMargin = 0.5;
	public boolean horizontalCenter;
	public boolean verticalCenter;
	public boolean printRowHeaders;
	public boolean printColumnHeaders;
	public boolean printGridlines;
	public final PageBreakList rowBreaks = new PageBreakList();
	public final PageBreakList columnBreaks = new PageBreakList();
	private final HeaderFooter headerFooter = new HeaderFooter();

	public HeaderFooter getHeaderFooter() {
		return headerFooter;
	}
}
