package com.selnotia.sheet;

/**
 * How a sheet is shown in one view of its book: grid lines, headers, zoom, scroll position,
 * panes and selection (the window settings the file formats write, biff.SheetView). Each view of
 * the book has one for each sheet; the book's default view has the ones new views start from.
 */
public class SheetView extends com.selnotia.biff.SheetView {
	final SheetModel sheet;
	final BookView view;
	private final PaneSettings panes = new PaneSettings(this);

	public SheetView(SheetModel sheet, BookView view) {
		super(sheet.book, sheet);
		this.sheet = sheet;
		this.view = view;
	}

	/** The number of the view this is the sheet's settings in. */
	public int getId() {
		return view.getId();
	}

	public SheetModel getSheet() {
		return sheet;
	}

	public PaneSettings getPanes() {
		return panes;
	}

	/**
	 * The first row a pane shows: the lower panes (0 and 2) start at the split, the upper ones at
	 * the row the window is scrolled to.
	 */
	public int getTopRow(int pane) {
		return gridSet && (pane == 0 || pane == 2) ? paneTopRow : firstVisibleRow;
	}

	/** The first column a pane shows: the right panes (0 and 1) start at the split. */
	public int getLeftCol(int pane) {
		return gridSet && (pane == 0 || pane == 1) ? paneLeftCol : firstVisibleCol;
	}

	/** Starts from the settings of another view of the sheet; nothing to take from null. */
	public void inheritFrom(com.selnotia.biff.SheetView other) {
		if (other != null)
			apply(other);
	}

	/** Takes the display settings, zoom, scroll position and panes of info. */
	public void apply(com.selnotia.biff.SheetView info) {
		showFormulas = info.showFormulas;
		showGridlines = info.showGridlines;
		showRowHeaders = info.showRowHeaders;
		showColumnHeaders = info.showColumnHeaders;
		showZeros = info.showZeros;
		defaultGridColor = info.defaultGridColor;
		rightToLeft = info.rightToLeft;
		showOutline = info.showOutline;
		pageLayoutView = info.pageLayoutView;
		pageLayoutZoom = info.pageLayoutZoom;
		pageLayoutSettings = info.pageLayoutSettings;
		zoom = info.zoom;
		firstVisibleRow = info.firstVisibleRow;
		firstVisibleCol = info.firstVisibleCol;
		horizontalScroll = info.horizontalScroll;
		verticalScroll = info.verticalScroll;
		singleRowMode = info.singleRowMode;
		autoMerge = info.autoMerge;
		gridSet = info.gridSet;
		frozen = info.frozen;
		splitRow = info.splitRow;
		splitCol = info.splitCol;
		paneTopRow = info.paneTopRow;
		paneLeftCol = info.paneLeftCol;
		activePane = info.activePane;
	}
}
