package com.selnotia.biff;

/**
 * The print settings of a sheet of the model, as the engine reads and sets them. The sheet keeps
 * one: it is the sheet's header and footer (sheet.HeaderFooter, its headerFooter), its page setup
 * (pageSetup) and the settings the XLS reader and writer keep (SheetData.settings). This adds the
 * engine's names (margins, fit to pages, first page, headings and grid printing, centering) and
 * the state of the printed layout (print flags).
 */
public class PrintInfo extends PageSetup {
	/** The print flags: the layout is to be calculated again, updates are suspended, ... */
	public static final int CALC_PENDING = 0x1, UPDATING = 0x2, ROW_HEIGHT_FIXED = 0x4, VISIBLE = 0x8,
			LINKED = 0x10, COPY_PENDING = 0x20, SELECTED = 0x40, SHEET = 0x80, DIRTY = 0x100, HEADER = 0x200;

	public int printFlags = VISIBLE | SHEET;
	/** The page on which the first page's own header and footer start; 0 the first one. */
	private int firstPageIndex;
	private boolean changed;

	/** The print settings of sheet. */
	public PrintInfo(com.selnotia.sheet.SheetModel sheet) {
		super(sheet);
	}

	protected PrintInfo(PrintInfo other, com.selnotia.util.CopyInfo copyInfo) {
		super(other, copyInfo);
	}

	@Override
	public PrintInfo newInstance(com.selnotia.util.CopyInfo copyInfo) {
		return new PrintInfo(this, copyInfo);
	}

	@Override
	public void copy(com.selnotia.util.Constraint a, com.selnotia.util.CopyInfo copyInfo) {
		super.copy(a, copyInfo);
		if (a instanceof PrintInfo) {
			printFlags = ((PrintInfo) a).printFlags;
			firstPageIndex = ((PrintInfo) a).firstPageIndex;
		}
	}

	/** A setting changed: the layout is calculated again, and the settings are to be saved. */
	@Override
	public void changed() {
		super.changed();
		changed = true;
		printFlags |= CALC_PENDING | DIRTY;
	}

	public boolean isChanged() {
		return changed;
	}

	// ---- page breaks

	public com.selnotia.sheet.PageBreaks getRowBreaks() {
		return rowBreaks;
	}

	public com.selnotia.sheet.PageBreaks getColBreaks() {
		return columnBreaks;
	}

	public int getPageBreakCount() {
		return rowBreaks.size() + columnBreaks.size();
	}

	// ---- margins, in inches

	public double getMarginLeft() {
		return getLeftMargin();
	}

	public void setMarginLeft(double margin) {
		setLeftMargin(margin);
	}

	public double getMarginRight() {
		return getRightMargin();
	}

	public void setMarginRight(double margin) {
		setRightMargin(margin);
	}

	public double getMarginTop() {
		return getTopMargin();
	}

	public void setMarginTop(double margin) {
		setTopMargin(margin);
	}

	public double getMarginBottom() {
		return bottomMargin;
	}

	public void setMarginBottom(double margin) {
		setBottomMargin(margin);
	}

	// ---- header and footer: their texts are the codes of the sheet's HeaderFooter

	/** The first page has a header and footer of its own from the given page on (0 none). */
	public void setDifferentFirstPageIndex(int index) {
		firstPageIndex = index;
		setDifferentFirstPage(index > 0);
	}

	public int getDifferentFirstPageIndex() {
		return firstPageIndex;
	}

	/** The width left for the header between the side margins, in inches. */
	public double getHeaderWidth() {
		double width = (landscape ? getPaperHeight() : getPaperWidth()) / 1440.0;
		return Math.max(0, width - getLeftMargin() - getRightMargin());
	}

	// ---- what is printed

	public boolean isGridPrinting() {
		return printGridlines;
	}

	public void setGridPrinting(boolean print) {
		setPrintGridlines(print);
	}

	public boolean isHeadingPrinting() {
		return printHeadings;
	}

	public void setHeadingPrinting(boolean print) {
		printHeadings = print;
		notifyChanged();
	}

	public boolean isHorizontalCentering() {
		return centerHorizontally;
	}

	public void setHorizontalCentering(boolean center) {
		setCenterHorizontally(center);
	}

	public boolean isVerticalCentering() {
		return centerVertically;
	}

	public void setVerticalCentering(boolean center) {
		setCenterVertically(center);
	}

	public boolean isMonochrome() {
		return blackAndWhite;
	}

	public void setMonochrome(boolean monochrome) {
		setBlackAndWhite(monochrome);
	}

	// ---- scale and pages

	public short getScale() {
		return zoomPercent;
	}

	/** Prints at the scale, in percent, in place of fitting the pages. */
	public void setPrintScale(int scale) {
		fitToPage = false;
		setZoomPercent(scale);
	}

	public boolean isFitToPage() {
		return fitToPage;
	}

	public void setFitToPage(boolean fit) {
		fitToPage = fit;
		notifyChanged();
	}

	public int getFitPagesWide() {
		return pagesWide;
	}

	public int getFitPagesTall() {
		return pagesTall;
	}

	/** Fits the printed cells to wide by tall pages. */
	public void setFitPages(int wide, int tall) {
		pagesWide = wide;
		pagesTall = tall;
		fitToPage = true;
		layoutValid = false;
		notifyChanged();
	}

	public boolean isAutoFirstPage() {
		return autoFirstPageNumber();
	}

	/** Numbers the first page 1 (auto), or by the first page number. */
	public void setAutoFirstPage(boolean auto) {
		if (auto)
			firstPageNumber = 0;
		else if (firstPageNumber <= 0)
			firstPageNumber = 1;
		notifyChanged();
	}

	public int getFirstPage() {
		return autoFirstPageNumber() ? 1 : firstPageNumber;
	}

	public void setFirstPage(int page) {
		firstPageNumber = (short) page;
		notifyChanged();
	}

	/** 0 down, then over; 1 over, then down. */
	public short getPageOrder() {
		return pageOrder;
	}

	public void setPageOrder(int order) {
		setPageOrder((short) order);
	}

	/** A paper of its own size, width and height in twips; the nearest standard paper is named. */
	public void setPaperSize(int width, int height) throws com.selnotia.util.XlsException {
		setPaperDimensions(width, height);
	}

	/** A standard paper, in place of a paper of its own size. */
	public void setPaperSize(int size) throws com.selnotia.util.DefaultErrorType {
		printAreaWidth = printAreaHeight = -1;
		setPaperSize((short) size);
	}

	public void setPageOrder(short order) {
		pageOrder = order;
		notifyChanged();
	}

	// ---- print area and titles: built-in names of the sheet in its book

	/** The cells printed, as a reference text; an empty text (a sheet being read) sets none. */
	public void setPrintArea(String text) {
		com.selnotia.sheet.Workbook book = getSheet().getBook();
		if (text.length() > 0)
			book.setPrintArea(getSheet(), text, book.getModule().getParseContext(0x20000000));
	}

	/** The rows and columns printed on every page, as a reference text; an empty text sets none. */
	public void setPrintTitles(String text) {
		com.selnotia.sheet.Workbook book = getSheet().getBook();
		if (text.length() > 0)
			book.setPrintTitles(getSheet(), text, book.getModule().getParseContext(0x20000000));
	}

	// ---- the state of the printed layout

	public int getPrintFlags() {
		return printFlags;
	}

	private boolean flag(int bit) {
		return (printFlags & bit) != 0;
	}

	public boolean isCalcPending() {
		return flag(CALC_PENDING) || !layoutValid;
	}

	/** Suspends (true) or resumes the updates of the layout; resuming calculates it again. */
	public void setUpdating(boolean updating) {
		if (updating) {
			printFlags |= UPDATING;
		} else {
			printFlags &= ~UPDATING;
			printFlags |= CALC_PENDING;
		}
	}

	public boolean isRowHeightFixed() {
		return flag(ROW_HEIGHT_FIXED);
	}

	public boolean isVisibleFlag() {
		return flag(VISIBLE);
	}

	public boolean isLinked() {
		return flag(LINKED);
	}

	public boolean isCopyPending() {
		return flag(COPY_PENDING);
	}

	public boolean isSelectedFlag() {
		return flag(SELECTED);
	}

	public boolean isSheetFlag() {
		return flag(SHEET);
	}

	public boolean isDirtyFlag() {
		return flag(DIRTY);
	}

	public boolean isHeaderFlag() {
		return flag(HEADER) || header != null && header.length() > 0 || footer != null && footer.length() > 0;
	}

	/** The layout was calculated for the current settings. */
	public void layoutDone() {
		layoutValid = true;
		printFlags &= ~CALC_PENDING;
	}

	// ---- the names the package readers and writers use (the sheet's HeaderFooter has the others)

	public boolean isCenteredHorizontally() {
		return centerHorizontally;
	}

	public boolean isCenteredVertically() {
		return centerVertically;
	}

	public int getStartPageNumber() {
		return getFirstPage();
	}

	public void setAutoFirstPageNumber(boolean auto) {
		setAutoFirstPage(auto);
	}

	public boolean isAutoPageNumber() {
		return isAutoFirstPage();
	}

	public void setFitWidth(short pages) {
		setFitToWidth(pages);
	}

	public int getFitWidth() {
		return pagesWide;
	}

	public void setFitHeight(short pages) {
		setFitToHeight(pages);
	}

	public int getFitHeight() {
		return pagesTall;
	}

	public void setLeftToRight(boolean leftToRight) {
		setOverThenDown(leftToRight);
	}

	public boolean isLeftToRight() {
		return pageOrder == 1;
	}

	/** Row and column headings are printed together: either call sets both. */
	public void setPrintRowHeadings(boolean print) {
		setHeadingPrinting(print);
	}

	public void setPrintColumnHeadings(boolean print) {
		setHeadingPrinting(print);
	}

	public boolean isPrintRowColHeadings() {
		return printHeadings;
	}

	public void setHeader(String text) {
		setHeaderText(text);
	}

	public void setFooter(String text) {
		setFooterText(text);
	}
}
