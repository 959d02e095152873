package com.selnotia.biff;

/**
 * How a sheet is shown: what the window displays (grid lines, headers, zeros, formulas), its
 * zoom, where it is scrolled to, its panes (split or frozen) and the selection in each pane.
 */
public class SheetView {
	public final BiffBook book;
	private SheetData data;

	public boolean showFormulas;
	public boolean showGridlines = true;
	public boolean showRowHeaders = true;
	public boolean showColumnHeaders = true;
	public boolean showZeros = true;
	public boolean defaultGridColor = true;
	public boolean rightToLeft;
	public boolean showOutline = true;
	public boolean selected;
	public boolean active;
	public boolean pageLayoutView;
	public short pageLayoutZoom = 100;
	public boolean pageLayoutSettings;
	public int zoom = 100;
	public int firstVisibleRow;
	public int firstVisibleCol;
	public int horizontalScroll = 1;
	public int verticalScroll = 1;
	public boolean singleRowMode;
	public boolean autoMerge = true;

	/** Panes: split position, first row and column of the lower and right panes, active pane. */
	public boolean gridSet;
	public boolean frozen;
	public int splitRow;
	public int splitCol;
	public int paneTopRow;
	public int paneLeftCol;
	public int activePane = 3;
	private final Selection[] selections = new Selection[4];
	/** What changed and is to be shown anew, as the selections report it; the view takes it. */
	private int dirty;

	public SheetView(BiffBook book) {
		this.book = book;
	}

	public SheetView(BiffBook book, SheetData data) {
		this(book);
		this.data = data;
	}

	/** The window of the book the view belongs to. */
	public OwnerModel getModel() {
		return book.getWorkbookModel();
	}

	public BiffBook getBook() {
		return book;
	}

	public SheetData getData() {
		return data;
	}

	public boolean showFormulas() {
		return showFormulas;
	}

	public boolean showGridlines() {
		return showGridlines;
	}

	public boolean showRowHeaders() {
		return showRowHeaders;
	}

	public boolean showColumnHeaders() {
		return showColumnHeaders;
	}

	public boolean showZeros() {
		return showZeros;
	}

	public boolean defaultGridColor() {
		return defaultGridColor;
	}

	public boolean rightToLeft() {
		return rightToLeft;
	}

	public boolean showOutline() {
		return showOutline;
	}

	public void setOutlineState(boolean show) {
		showOutline = show;
	}

	/** Frozen panes without a split line. */
	public boolean frozenNoSplit() {
		return gridSet && frozen;
	}

	public boolean isSelected() {
		return selected;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isPageLayoutView() {
		return pageLayoutView;
	}

	public boolean hasPageLayoutSettings() {
		return pageLayoutSettings;
	}

	public short getPageLayoutZoom() {
		return pageLayoutZoom;
	}

	public int getZoom() {
		return zoom;
	}

	public int getFirstVisibleRow() {
		return firstVisibleRow;
	}

	public int getFirstVisibleCol() {
		return firstVisibleCol;
	}

	/** Whether the book's window shows the horizontal scroll bar (it is the window's, not the sheet's). */
	public int getHorizontalScroll() {
		return book != null && book.getWorkbookModel() != null ? book.getWorkbookModel().horizontalScroll : horizontalScroll;
	}

	public int getVerticalScroll() {
		return book != null && book.getWorkbookModel() != null ? book.getWorkbookModel().verticalScroll : verticalScroll;
	}

	public boolean isSingleRowMode() {
		return singleRowMode;
	}

	public boolean allowsAutoMerge() {
		return autoMerge;
	}

	/**
	 * The rows and columns the view spans: those of a sheet, not only the ones in use (Enter in the
	 * last row in use goes on down).
	 */
	public int getFirstRow() {
		return 0;
	}

	public int getFirstCol() {
		return 0;
	}

	public int getLastRow() {
		return com.selnotia.util.CacheOwner.MAX_ROW;
	}

	public int getLastCol() {
		return com.selnotia.util.CacheOwner.MAX_COLUMN;
	}

	// ---- panes

	public boolean isGridSet() {
		return gridSet;
	}

	public boolean isGridSplit() {
		return frozen;
	}

	/** The split position: rows above, columns left of it (frozen), or its offset in twips. */
	public int getGridRow() {
		return splitCol;
	}

	public int getGridCol() {
		return splitRow;
	}

	public int getGridFirst() {
		return paneTopRow;
	}

	public int getGridLast() {
		return paneLeftCol;
	}

	public int getGridPane() {
		return activePane;
	}

	/** The panes split both ways. */
	public boolean isGridPane() {
		return splitRow > 0 && splitCol > 0;
	}

	/** The active pane is the first one. */
	public boolean isGridActive() {
		return activePane == 0;
	}

	/** Pane m has a selection of its own. */
	public boolean hasFilter(int pane) {
		return selections[pane] != null;
	}

	public Selection getFilterSelection(int pane) {
		if (selections[pane] == null)
			selections[pane] = createSelection();
		return selections[pane];
	}

	/** A new selection of a pane; a view that keeps its own kind of selection makes it here. */
	protected Selection createSelection() {
		return new Selection(this);
	}

	/** Records that what the bits say changed, to be shown anew. */
	public void invalidate(int what) {
		dirty |= what;
	}

	/** The changes recorded since the last call, which clears them. */
	public int takeDirty() {
		int result = dirty;
		dirty = 0;
		return result;
	}

	/** The selection of the active pane. */
	public Selection getSelection() {
		return getFilterSelection(activePane);
	}

}
