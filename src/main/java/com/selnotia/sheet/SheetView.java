package com.selnotia.sheet;

/**
 * How a sheet is shown in one view of its book: grid lines, headers, zoom, scroll position,
 * panes and selection (the window settings the file formats write, biff.SheetView). Each view of
 * the book has one for each sheet; the book's default view has the ones new views start from.
 */
public class SheetView extends com.selnotia.biff.SheetView implements DefaultOptions {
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
		if (info instanceof SheetView) {
			SheetView other = (SheetView) info;
			viewFlags = other.viewFlags;
			viewType = other.viewType;
			gridColor = other.gridColor;
			selectionColor = other.selectionColor;
		}
	}

	// ---- what the view allows and how it draws, as the sheet view (DrawingContainer) reads it

	public static final int ALLOW_SELECT = 0x1, ALLOW_EDIT = 0x2, ALLOW_IN_CELL_EDIT = 0x4, ALLOW_ARROWS = 0x8,
			ALLOW_TABS = 0x10, ALLOW_DELETE = 0x20, ALLOW_REF_EDIT = 0x40, ALLOW_OBJECTS = 0x80, PROMPT_EDIT = 0x100,
			REF_HIGHLIGHT = 0x200, LOCK_WARNING = 0x400, HIDDEN = 0x800, LOCKED = 0x1000, READ_ONLY = 0x2000,
			ZOOM_MODE = 0x4000, FIT_MODE = 0x8000, FIT_BOTH = 0x10000;
	/** Everything allowed, as a new view starts. */
	public static final int DEFAULT_FLAGS = 0x7ff & ~HIDDEN;
	int viewFlags = DEFAULT_FLAGS;
	/** 0 normal, 1 page layout, 2 page break preview. */
	int viewType;
	/** The grid colour and the colour of the selection, indexes into the palette; -1 the default. */
	int gridColor = -1, selectionColor = -1;

	@Override
	protected com.selnotia.biff.Selection createSelection() {
		// A pane's selection starts on the first cell, as a new sheet shows it.
		SelectionModel selection = new SelectionModel(this);
		selection.selectCell(0, 0);
		return selection;
	}

	/** The selection of the active pane. */
	@Override
	public SelectionModel getSelection() {
		return getSelection(activePane);
	}

	public SelectionModel getSelection(int pane) {
		SelectionModel selection = (SelectionModel) getFilterSelection(pane);
		selection.pane = pane;
		return selection;
	}

	/** Makes pane the active one with a copy of selection as its selection. */
	public void setSelection(int pane, SelectionModel selection) {
		activePane = pane;
		getSelection(pane).assignFrom(selection, sheet.getBook().getLimits());
	}

	public int getActivePane() {
		return activePane;
	}

	public void setActivePane(int pane) {
		activePane = pane;
	}

	public boolean hasFrozenPanes() {
		return frozen && (splitRow > 0 || splitCol > 0);
	}

	/** The first row below the frozen rows, and the first column right of the frozen columns. */
	public int getFrozenRow() {
		return hasFrozenPanes() ? splitRow : 0;
	}

	public int getFrozenCol() {
		return hasFrozenPanes() ? splitCol : 0;
	}

	/** The pane that shows the cell. */
	public int paneAt(int row, int col) {
		boolean top = splitRow <= 0 || row < getFrozenRow() || !frozen && row < paneTopRow;
		boolean left = splitCol <= 0 || col < getFrozenCol() || !frozen && col < paneLeftCol;
		return top ? (left ? 3 : 1) : (left ? 2 : 0);
	}

	public boolean isPaneVisible(int pane) {
		return pane == 3 || pane == 1 && splitCol > 0 || pane == 2 && splitRow > 0 || pane == 0 && splitRow > 0 && splitCol > 0;
	}

	/** Scrolls pane so that row is its first row; frozen rows do not scroll. */
	public void setTopRow(int pane, int row) {
		if (gridSet && (pane == 0 || pane == 2))
			paneTopRow = frozen ? Math.max(row, splitRow) : row;
		else if (!frozen || splitRow <= 0)
			firstVisibleRow = row;
	}

	public void setLeftCol(int pane, int col) {
		if (gridSet && (pane == 0 || pane == 1))
			paneLeftCol = frozen ? Math.max(col, splitCol) : col;
		else if (!frozen || splitCol <= 0)
			firstVisibleCol = col;
	}

	/**
	 * Freezes the rows above splitRow and the columns left of splitCol (0 for none); topRow and
	 * leftCol are the first row and column the frozen part shows.
	 */
	public void freeze(int topRow, int leftCol, int splitRow, int splitCol) {
		firstVisibleRow = topRow;
		firstVisibleCol = leftCol;
		panes.freeze(splitRow, splitCol);
	}

	public void unfreeze() {
		int top = firstVisibleRow, left = firstVisibleCol, pane = activePane;
		panes.clear();
		firstVisibleRow = top;
		firstVisibleCol = left;
		if (pane != activePane)
			setSelection(activePane, getSelection(pane));
	}

	/** The largest row or column index the view lets the user reach. */
	public int getMaxIndex() {
		return Math.max(getLastRow(), getLastCol());
	}

	public int getViewMode() {
		return viewType;
	}

	public void setViewMode(int type) {
		viewType = type;
		pageLayoutView = type == 1;
	}

	/** The font of the book, which in-place editors start from, at the zoom of the view. */
	public java.awt.Font getDefaults() {
		return PageLayout.fontOf(sheet, null, 96, zoom > 0 ? zoom : 100);
	}

	public boolean hasFlag(int flag) {
		return (viewFlags & flag) != 0;
	}

	public void setFlag(int flag, boolean on) {
		viewFlags = on ? viewFlags | flag : viewFlags & ~flag;
	}

	/** The view is locked, read-only or hidden: nothing may change through it. */
	boolean isFrozenView() {
		return hasFlag(LOCKED) || hasFlag(HIDDEN) || hasFlag(READ_ONLY);
	}

	/** A protected sheet lets cells be selected when it lets its unlocked ones be (the selection keeps off locked ones unless they may be too). */
	public boolean isSelectionEnabled() {
		return hasFlag(ALLOW_SELECT) && !hasFlag(HIDDEN) && (!sheet.isProtected() || sheet.isAllowed(0x4000));
	}

	public boolean isEditable() {
		return hasFlag(ALLOW_EDIT) && !isFrozenView();
	}

	public boolean isInCellEditEnabled() {
		return hasFlag(ALLOW_IN_CELL_EDIT) && isEditable();
	}

	public boolean isArrowMoveEnabled() {
		return hasFlag(ALLOW_ARROWS);
	}

	public boolean isTabMoveEnabled() {
		return hasFlag(ALLOW_TABS);
	}

	public boolean isClearEnabled() {
		return hasFlag(ALLOW_DELETE) && isEditable();
	}

	public boolean isRefEditAllowed() {
		return hasFlag(ALLOW_REF_EDIT);
	}

	public boolean isObjectEditEnabled() {
		return hasFlag(ALLOW_OBJECTS) && isEditable() && (!sheet.isProtected() || sheet.isAllowed(1));
	}

	public boolean isPromptEditEnabled() {
		return hasFlag(PROMPT_EDIT);
	}

	public boolean isRefHighlightEnabled() {
		return hasFlag(REF_HIGHLIGHT);
	}

	public boolean isLockWarningEnabled() {
		return hasFlag(LOCK_WARNING);
	}

	// ---- the settings as the sheet view of a package gives them

	/**
	 * Sets what the sheet shows, as the flags of a window record run: formulas, grid lines, row and
	 * column headers, frozen panes, zeros, the default grid color, right to left, outline symbols,
	 * frozen panes without a split, the sheet selected; then the first visible row and column and
	 * the color of the grid lines (null for the default).
	 */
	public void setViewOptions(boolean formulas, boolean gridlines, boolean headers, boolean frozen, boolean zeros,
			boolean defaultGridColor, boolean rightToLeft, boolean outline, boolean frozenNoSplit, boolean selected,
			int topRow, int leftCol, com.selnotia.format.ColorRecord gridColor) {
		showFormulas = formulas;
		showGridlines = gridlines;
		showRowHeaders = showColumnHeaders = headers;
		this.frozen = frozen;
		gridSet = frozen && frozenNoSplit;
		showZeros = zeros;
		this.defaultGridColor = defaultGridColor && gridColor == null;
		this.gridColor = gridColor != null ? gridColor.getIndex() : -1;
		this.rightToLeft = rightToLeft;
		showOutline = outline;
		this.selected = selected;
		firstVisibleRow = topRow;
		firstVisibleCol = leftCol;
		invalidate(-1);
	}

	/** The zoom of the normal view, in percent. */
	public void setZoomScale(short zoom, Object source) {
		this.zoom = zoom;
		invalidate(-1);
		if (source instanceof com.selnotia.engine.ZoomTarget)
			((com.selnotia.engine.ZoomTarget) source).zoomChanged(zoom);
	}

	/** Shows the sheet in the page break preview, or back in the normal view (as setPageBreakView). */
	public void setPageBreakPreview(boolean pageBreaks, boolean preview) {
		setPageBreakView(pageBreaks, preview);
	}

	/** The zoom of the page layout view (pageLayout, which shows it) or of the normal view. */
	public void setZoom(short zoom, boolean pageLayout) {
		if (pageLayout)
			setLayoutZoom(zoom, true);
		else
			setZoomScale(zoom, null);
	}

	/** Freezes or splits the panes (as setPane). */
	public void setPanes(boolean frozen, boolean frozenNoSplit, int xSplit, int ySplit, int topRow, int leftCol,
			int activePane) {
		setPane(frozen, frozenNoSplit, xSplit, ySplit, topRow, leftCol, activePane);
	}

	/** Shows the sheet in the page break preview, or back in the normal view. */
	public void setPageBreakView(boolean pageBreaks, boolean preview) {
		setViewMode(pageBreaks && preview ? 2 : 0);
		invalidate(-1);
	}

	/** The zoom of the page layout view, and whether the sheet is shown in it. */
	public void setLayoutZoom(short zoom, boolean pageLayout) {
		pageLayoutZoom = zoom;
		if (pageLayout)
			setViewMode(1);
		invalidate(-1);
	}

	/**
	 * Splits or freezes the panes: columns left of xSplit and rows above ySplit (cells when frozen),
	 * the top row and left column of the lower right pane, and the active pane (0 lower right, 1
	 * upper right, 2 lower left, 3 upper left).
	 */
	public void setPane(boolean frozen, boolean frozenNoSplit, int xSplit, int ySplit, int topRow, int leftCol,
			int activePane) {
		this.frozen = frozen;
		gridSet = true;
		splitCol = xSplit;
		splitRow = ySplit;
		paneTopRow = topRow;
		paneLeftCol = leftCol;
		this.activePane = activePane;
		invalidate(-1);
	}

	/** The selection of a pane (numbered as for setPane). */
	public com.selnotia.biff.Selection selectionAt(int pane) {
		return getFilterSelection(pane);
	}

	public SelectionModel getPane(int pane) {
		return getSelection(pane);
	}

	public void setShowZeros(boolean show) {
		showZeros = show;
		invalidate(-1);
	}

	public void setGridlinesVisible(boolean visible) {
		showGridlines = visible;
		invalidate(-1);
	}

	/** Freezes or splits the panes; the arguments are those of setPane. */
	public void setFreezePanes(boolean frozen, boolean frozenNoSplit, int xSplit, int ySplit, int topRow, int leftCol,
			int activePane) {
		setPane(frozen, frozenNoSplit, xSplit, ySplit, topRow, leftCol, activePane);
	}

	// ---- the names the SpreadsheetML writer reads the settings by

	public boolean isShowGridlines() {
		return showGridlines;
	}

	public boolean isShowHeadings() {
		return showRowHeaders;
	}

	/** The pane has a selection of its own. */
	public boolean hasPane(int pane) {
		return hasFilter(pane);
	}

	public boolean isRightToLeft() {
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft) {
		this.rightToLeft = rightToLeft;
		invalidate(-1);
	}

	/** The panes are split, not frozen. */
	public boolean isSplit() {
		return gridSet && !frozen && (splitRow > 0 || splitCol > 0);
	}

	public boolean isFrozen() {
		return frozen;
	}

	public boolean isFrozenNoSplit() {
		return frozenNoSplit();
	}

	/** The columns left of the vertical split. */
	public int getSplitVertical() {
		return splitCol;
	}

	/** The rows above the horizontal split. */
	public int getSplitHorizontal() {
		return splitRow;
	}

	/** The first column of the panes right of the split. */
	public int getLeftColumn() {
		return paneLeftCol;
	}

	/** The first row of the panes below the split. */
	public int getTopRow() {
		return paneTopRow;
	}

	/** The zoom of the sheet in this view, in percent. */
	public void setZoom(int percent) {
		zoom = percent;
	}
}
