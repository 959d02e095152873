package com.selnotia.biff;

/**
 * How a sheet is printed: paper, orientation, scale or fit to pages, margins (in inches),
 * headers and footers, centering, what is printed besides the cells, and page breaks. The settings
 * and the header and footer are the sheet's (sheet.HeaderFooter over print.PageSetup), under their
 * names; this adds what the XLS file keeps besides.
 */
public class PageSetup extends com.selnotia.sheet.HeaderFooter {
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
	public final com.selnotia.sheet.PageBreaks rowBreaks = new com.selnotia.sheet.PageBreaks();
	public final com.selnotia.sheet.PageBreaks columnBreaks = new com.selnotia.sheet.PageBreaks();
	private final HeaderFooter headerFooter = new HeaderFooter();

	/** The page setup of a sheet outside a book's model. */
	public PageSetup() {
		this((com.selnotia.sheet.SheetModel) null);
	}

	/** The page setup of a sheet of the model, with the default settings. */
	protected PageSetup(com.selnotia.sheet.SheetModel sheet) {
		super(sheet);
		initDefaults();
	}

	/** The copy of other for its sheet's copy; copy() fills it. */
	protected PageSetup(PageSetup other, com.selnotia.util.CopyInfo copyInfo) {
		super(other, copyInfo);
		initDefaults();
	}

	private void initDefaults() {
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
		setHeaderCode("");
		setFooterCode("");
		setScaleWithDocument(true);
		setAlignWithMarginsFlag(true);
	}

	@Override
	public PageSetup newInstance(com.selnotia.util.CopyInfo copyInfo) {
		return new PageSetup();
	}

	/** Takes the settings of a; a sheet's header and footer come with them. */
	@Override
	public void copy(com.selnotia.util.Constraint a, com.selnotia.util.CopyInfo copyInfo) {
		if (a instanceof com.selnotia.sheet.HeaderFooter)
			super.copy((com.selnotia.util.Copyable) a, copyInfo);
		else
			super.copy(a, copyInfo);
		if (a instanceof PageSetup) {
			PageSetup p = (PageSetup) a;
			noPrintSettings = p.noPrintSettings;
			horizontalResolution = p.horizontalResolution;
			verticalResolution = p.verticalResolution;
			rowBreaks.setBreaks(p.rowBreaks.getBreaks());
			columnBreaks.setBreaks(p.columnBreaks.getBreaks());
			HeaderFooter hf = p.headerFooter;
			headerFooter.differentOddEven = hf.differentOddEven;
			headerFooter.evenHeader = hf.evenHeader;
			headerFooter.evenFooter = hf.evenFooter;
			headerFooter.firstHeader = hf.firstHeader;
			headerFooter.firstFooter = hf.firstFooter;
		}
	}

	/** The header and footer are cleared to empty codes. */
	@Override
	public void clear() {
		super.clear();
		setHeaderCode("");
		setFooterCode("");
	}

	/** A setting changed: the pages are laid out again when next printed. */
	@Override
	public void notifyChanged() {
		layoutValid = false;
		super.notifyChanged();
	}

	/** The header and footer as the XLS file keeps them; their flags are the sheet's. */
	public HeaderFooter getHeaderFooter() {
		headerFooter.differentFirst = isDifferentFirstPage();
		headerFooter.scaleWithDoc = isScaleWithDocument();
		headerFooter.alignMargins = isAlignWithMargins();
		return headerFooter;
	}

	/** Takes the flags of the header and footer a file was read into as the sheet's. */
	public void applyHeaderFooter() {
		setDifferentFirstPageFlag(headerFooter.differentFirst);
		setScaleWithDocument(headerFooter.scaleWithDoc);
		setAlignWithMarginsFlag(headerFooter.alignMargins);
	}
}
