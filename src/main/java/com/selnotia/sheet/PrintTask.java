/*
 * Runs one print or preview job over a book view. print builds the list of page printers,
 * recalculates the book and starts the printer; countPages paginates every printer, and printPage
 * prints one page found by its global index. currentSheetPrinter is shared state that the page
 * setup getters read, so it is moved to whichever printer is paginating, printing or selected.
 */
package com.selnotia.sheet;

import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Iterator;

import javax.print.attribute.PrintRequestAttributeSet;

import com.selnotia.BookView;
import com.selnotia.core.BookException;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.view.PagedDocument;
import com.selnotia.view.PrintDevice;
import com.selnotia.output.PrintRequest;
import com.selnotia.output.PrintResult;

/**
 * Builds one PagedDocument per printable sheet and maps a global page index onto them. Margin, page
 * and orientation fields start negative, meaning "unset": the getters then fall back to the
 * current sheet's print info.
 */
public class PrintTask implements PrintRequest{

	/**
	 * A preview printer is created without the job; otherwise the printer job is passed on. The
	 * printer is created before the second constructor sets sheetSource.
	 */
	public PrintTask(BookView bookView, boolean preview, PrinterJob job) {
		context = bookView.getView();
		this.workbook = bookView;
		book = context.getWorkbook();
		this.preview = preview;
		this.printerJob = job;
		if(preview) {
			printer = context.getHost().createPrinter(this);
		} else {
			printer = context.getHost().createPrinter(this, printerJob);
		}
	}

	public PrintTask(BookView bookView, PrinterJob printerJob, int sheetSource) {
		this(bookView, false, printerJob);
		// sheetSource picks the sheets: 1 (the default) takes every sheet that is not hidden, 0
		// the sheets of the view's copied format, and 3 each of those sheets once per span. Any
		// other value builds no printers.
		this.sheetSource = sheetSource;
	}

	boolean isStarted() {
		return started;
	}

	public void print(PrintRequestAttributeSet printRequestSet) throws BookException {
		// The first printer is made current so getters that read print info work before
		// countPages. The book is recalculated before the printer runs, and an empty list ends in
		// AssertionError.
		try {
			buildSheetPrinters();
			if(sheetPrinters.size() > 0) {
				currentSheetPrinter = (PagedDocument)sheetPrinters.get(0);
				//can print
				book.recalculate();
				printer.print2(false, true, printRequestSet);
			} else {
				throw new AssertionError();
			}
		} catch(Throwable ex) {
			throw ex;
		}
	}

	DrawingContainer getContext() {
		return context;
	}

	DrawingContainer getContainer() {
		return context;
	}

	/**
	 * True when the pages print the used part of each sheet rather than its print area: for a job
	 * over the spans of a selection, which gives each page printer its range.
	 */
	boolean getPrintScope() {
		return sheetSource == 3;
	}

	/** The job as the drawings printed with the cells see it. */
	PrintRequest getPrintContext() {
		return this;
	}

	/** 1 while the pages are previewed, 0 while they are printed. */
	int getPrintMode() {
		return preview ? 1 : 0;
	}

	/** What loads the pictures of the view in the background; null when the host has none. */
	com.selnotia.peer.Loader getLoader() {
		return context.getHost() != null ? context.getHost().createLoader(null) : null;
	}

	/** The first and the last page of the job, counted over all its sheets. */
	int getStartPageNumber() {
		// Clamped so that an unset first page of -1 reads as 0.
		return Math.max(firstPage, 0);
	}

	int getLastPageIndex() {
		// Stays -1 until countPages or setLastPage sets it.
		return lastPage;
	}

	BookView getWorkbook() {
		return workbook;
	}

	public int countPages(LayoutUtil canvas) {
		if(!(canvas instanceof PrintDevice)) {
			throw new AssertionError();
		} else {
			// Paginating every printer fixes its page count, and leaves the last printer current.
			applySettings((PrintDevice)canvas);
			int pageCount = 0;
			for(Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
				PagedDocument i = (PagedDocument)iter.next();
				pageCount += i.getPageCount();
			}
			// Unset bounds default to the whole job: printers of 3 and 2 pages give 5 pages, first
			// page 0 and last page 4. Bounds set earlier are kept.
			if(firstPage < 0) {
				firstPage = 0;
			}
			if(lastPage < 0) {
				lastPage = pageCount - 1;
			}
			return pageCount;
		}
	}

	boolean isPreview() {
		return preview;
	}

	PrinterJob getPrinterJob() {
		return printerJob;
	}

	private void buildSheetPrinters() {
		// Built at most once per task; later calls keep the first list.
		if(sheetPrinters != null) {
			return;
		}
		sheetPrinters = new ArrayList();
		if(sheetSource == 1) {
			int sheetCount = book.getSheetCount();
			for(int i = 0; i < sheetCount; i++) {
				SheetImpl sheet = book.getSheet(i);
				if(sheet.getHiddenState() <= 0) {
					addSheetPrinter(sheet, null);
				}
			}
		} else if(sheetSource == 0) {
			SheetImpl sheets[] = context.copyFormat((SheetCalc)null).getSheets();
			SheetImpl sheetArray[] = sheets;
			int count = sheetArray.length;
			for(int index = 0; index < count; index++) {
				SheetImpl sheet = sheetArray[index];
				addSheetPrinter(sheet, null);
			}
		} else if(sheetSource == 3) {
			SheetCalc sheetCalc = context.copyFormat((SheetCalc)null);
			// Each sheet gets one page printer per span of the selection, so 2 sheets and 3 spans
			// give 6 printers in sheet order. The for's update step adds the printer after the
			// body has read the span.
			SheetImpl sheetArray[] = context.copyFormat((SheetCalc)null).getSheets();
			int count = sheetArray.length;
			int index = 0;
			while(index < count) {
				SheetImpl sheet = sheetArray[index];
				CellSpan span;
				for(Iterator iter = sheetCalc.getSpans().iterator(); iter.hasNext(); addSheetPrinter(sheet, span)) {
					span = (CellSpan)iter.next();
				}
				index++;
			}

		}
	}

	private void addSheetPrinter(SheetImpl sheet, CellSpan selection) {
		try {
			// A chart sheet with no chart adds nothing, so the list can be shorter than the sheet
			// count. Any failure while building a printer becomes an AssertionError.
			if(sheet.isChartSheet()) {
				WorkSheet chart = sheet.getChartSheetChart();
				if(chart != null) {
					PagedDocument printer = new ChartSheetPrinter(this, chart);
					sheetPrinters.add(printer);
				}
			} else {
				PagedDocument printer = new PagePrinter(this, sheet, selection);
				sheetPrinters.add(printer);
			}
		} catch(Throwable ex) {
			throw new AssertionError("exception occurred when creating sheet printer");
		}
	}

	private void applySettings(PrintDevice g2d) {
		for(Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			PagedDocument i = (PagedDocument)iter.next();
			// Each printer becomes current before it paginates, so margin and paper getters answer
			// for the sheet being paginated.
			currentSheetPrinter = i;
			i.paginate(g2d);
		}

	}

	public void printPage(LayoutUtil canvas, int pageIndex) {
		if(!(canvas instanceof PrintDevice)) {
			throw new AssertionError();
		}
		// Sums the page counts to turn the global index into a local one: with printers of 3 and 2
		// pages, index 4 goes to the second printer as page 1, and the global index is passed as
		// well. An index past the total prints nothing.
		int globalPageCount = 0;
		for(Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			PagedDocument i = (PagedDocument)iter.next();
			int pageCount = i.getPageCount();
			if(pageIndex < globalPageCount + pageCount) {
				currentSheetPrinter = i;
				i.printPage((PrintDevice)canvas, pageIndex - globalPageCount, pageIndex);
				return;
			}
			globalPageCount += pageCount;
		}

	}

	/** Makes the printer of the page at the index among all pages the current one, as printPage does. */
	public void selectPage(int pageIndex) {
		int globalPageCount = 0;
		for(Iterator iter = sheetPrinters.iterator(); iter.hasNext();) {
			PagedDocument i = (PagedDocument)iter.next();
			// An index beyond all pages leaves the current printer unchanged.
			if(pageIndex < (globalPageCount += i.getPageCount())) {
				currentSheetPrinter = i;
				return;
			}
		}
	}

	public void handleError(Throwable throwable) {
	}

	/**
	 * An error reported by the printer is handled as one from printing.
	 */
	public void setError(Throwable throwable) {
		handleError(throwable);
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	/**
	 * The page size the printer set as its default, in points; below zero until it is set.
	 */
	public double getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(double width) {
		pageWidth = width;
	}

	public double getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(double height) {
		pageHeight = height;
	}

	public int getPagesWide() {
		return pagesWide;
	}

	public void setPagesWide(int pages) {
		pagesWide = pages;
	}

	/**
	 * The paper of the sheet being printed, in points as the margins are, turned for a landscape
	 * page (the page setup keeps the paper upright, in twips).
	 */
	public double getPaperWidth() {
		com.selnotia.biff.PrintInfo info = currentSheetPrinter.getPrintInfo();
		// For example, a portrait paper width of 12240 twips reads as 612 points.
		return (info.landscape ? info.getPaperHeight() : info.getPaperWidth()) / 20.0;
	}

	public double getPaperHeight() {
		com.selnotia.biff.PrintInfo info = currentSheetPrinter.getPrintInfo();
		return (info.landscape ? info.getPaperWidth() : info.getPaperHeight()) / 20.0;
	}

	public boolean isPrintDialogUsed() {
		return printDialogUsed;
	}

	public void setPrintDialogUsed(boolean used) {
		printDialogUsed = used;
	}

	public void setFirstPage(int p) {
		firstPage = p;
	}

	public void setLastPage(int p) {
		lastPage = p;
	}

	public void setCopies(int p) {
		copies = p;
	}

	public void setLeftMargin(double p) {
		// Stored in inches, so 36 points become 0.5; the getter converts back, so
		// setLeftMargin(36) followed by getLeftMargin gives 36.
		leftMargin = pointsToInches(p);
	}

	public void setRightMargin(double p) {
		rightMargin = pointsToInches(p);
	}

	public void setTopMargin(double p) {
		topMargin = pointsToInches(p);
	}

	public void setBottomMargin(double p) {
		bottomMargin = pointsToInches(p);
	}

	public void setHeaderMargin(double p) throws BookException {
		// Header and footer margins are stored in twips, rounded, so 21.6 points become 432.
		headerMargin = pointsToTwips(p);
	}

	public void setFooterMargin(double p) throws BookException {
		footerMargin = pointsToTwips(p);
	}

	public void setOrientation(int p) {
		orientation = p;
	}

	public void setCollate(boolean p) {
		collate = p;
	}

	public int getFirstPage() {
		return firstPage;
	}

	public int getLastPage() {
		return lastPage;
	}

	public int getCopies() {
		return copies;
	}

	public double getLeftMargin() {
		double pl = currentSheetPrinter.getPrintInfo().getLeftMargin();
		// A negative field means unset, so the current sheet's margin is used; that value is taken
		// as inches, like the stored one.
		return inchesToPoints(leftMargin < 0.0D ? pl : leftMargin);
	}

	public double getRightMargin() {
		double pr = currentSheetPrinter.getPrintInfo().getRightMargin();
		return inchesToPoints(rightMargin < 0.0D ? pr : rightMargin);
	}

	public double getTopMargin() {
		double pt = currentSheetPrinter.getPrintInfo().getTopMargin();
		return inchesToPoints(topMargin < 0.0D ? pt : topMargin);
	}

	public double getBottomMargin() {
		double pb = currentSheetPrinter.getPrintInfo().getBottomMargin();
		return inchesToPoints(bottomMargin < 0.0D ? pb : bottomMargin);
	}

	public double getHeaderMargin() {
		double hm;
		// Only a positive value overrides, so 0 also falls back to the current sheet's header
		// margin, read in twips, whatever the orientation.
		if(headerMargin > 0.0D) {
			hm = headerMargin;
		} else if(currentSheetPrinter.getPrintInfo().isLandscape()) {
			hm = currentSheetPrinter.getPrintInfo().getHeaderMargin();
		} else {
			hm = currentSheetPrinter.getPrintInfo().getHeaderMargin();
		}
		return twipsToPoints(hm);
	}

	public double getFooterMargin() {
		double fm;
		if(footerMargin > 0.0D) {
			fm = footerMargin;
		} else if(currentSheetPrinter.getPrintInfo().isLandscape()) {
			fm = currentSheetPrinter.getPrintInfo().getFooterMargin();
		} else {
			fm = currentSheetPrinter.getPrintInfo().getFooterMargin();
		}
		return twipsToPoints(fm);
	}

	public int getOrientation() {
		boolean landscape = currentSheetPrinter.getPrintInfo().isLandscape();
		// An orientation set to 0 or above wins; otherwise a landscape sheet gives 1 and a
		// portrait sheet gives 0.
		return orientation >= 0 ? orientation : landscape ? 1 : 0;
	}

	public boolean isCollate() {
		return collate;
	}

	double getHeaderSpace() {
		return getHeaderMargin();
	}

	double getFooterSpace() {
		return getFooterMargin();
	}

	public static double inchesToPoints(double inches) {
		return inches * 72D;
	}

	public static double pointsToInches(double points) {
		return points / 72D;
	}

	public static double twipsToPoints(double twips) {
		return twips / 20D;
	}

	public static int pointsToTwips(double points) {
		// Adding 0.5 before truncation rounds non-negative values to the nearest twip, so 10.02
		// points give 200.
		return (int)(points * 20D + 0.5D);
	}

	private BookView workbook;
	private Workbook book;
	private DrawingContainer context;
	private ArrayList sheetPrinters;
	private boolean preview;
	private PrinterJob printerJob;
	private PrintResult printer;
	/**
	 * Set by print, applySettings, printPage and selectPage; the margin, paper and orientation
	 * getters read it and need it to be set.
	 */
	private PagedDocument currentSheetPrinter;
	private int sheetSource = 1;
	private boolean started;
	private int firstPage = -1;
	private int lastPage = -1;
	private boolean collate;
	private int copies = 1;
	private double leftMargin = -1.0D;
	private double rightMargin = -1.0D;
	private double topMargin = -1.0D;
	private double bottomMargin = -1.0D;
	private double headerMargin = -1.0D;
	private double footerMargin = -1.0D;
	private int orientation = -1;
	private boolean valid;
	private double pageWidth = -1.0D;
	private double pageHeight = -1.0D;
	/**
	 * -1 until setPagesWide is called.
	 */
	private int pagesWide = -1;
	private boolean printDialogUsed;
}
