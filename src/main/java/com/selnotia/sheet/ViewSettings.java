package com.selnotia.sheet;

import com.selnotia.display.WindowInfo;

/**
 * The view settings of the active sheet of a sheet view, as the engine sets and reads them: what
 * the sheet shows (grid lines, headers, zeros, outlines), its zoom and view type, what the view
 * allows, and the window settings of the book (tabs and scroll bars).
 */
public class ViewSettings {

	private final DrawingContainer container;

	ViewSettings(DrawingContainer container) {
		this.container = container;
	}

	private SheetView view() {
		return container.getSheetView();
	}

	private SheetModel sheet() {
		return container.getSheet();
	}

	private WindowInfo window() {
		return container.getWorkbook().getWindowInfo();
	}

	private void changed() {
		container.getWorkbook().setModified(true);
		container.repaintView();
	}

	// ---- scroll position

	public int getTopRow() {
		return view().getTopRow(view().getActivePane());
	}

	public int getLeftCol() {
		return view().getLeftCol(view().getActivePane());
	}

	// ---- what the sheet shows

	public boolean isShowGridLines() {
		return view().showGridlines;
	}

	public void setShowGridLines(boolean flag) {
		view().showGridlines = flag;
		changed();
	}

	public void setGridColor(short color) {
		view().gridColor = color;
		view().defaultGridColor = color < 0;
		changed();
	}

	public boolean isShowRowHeader() {
		return view().showRowHeaders;
	}

	public void setShowRowHeader(boolean flag) {
		view().showRowHeaders = flag;
		changed();
	}

	public boolean isShowColHeader() {
		return view().showColumnHeaders;
	}

	public void setShowColHeader(boolean flag) {
		view().showColumnHeaders = flag;
		changed();
	}

	public boolean isShowZeroValues() {
		return view().showZeros;
	}

	public void setShowZeroValues(boolean flag) {
		view().showZeros = flag;
		changed();
	}

	public void setShowOutlines(boolean flag) {
		view().setOutlineState(flag);
		changed();
	}

	/** Shows formulas in place of their values. */
	public void setShowFlag(boolean flag) {
		view().showFormulas = flag;
		changed();
	}

	public boolean isRightToLeft() {
		return view().rightToLeft;
	}

	public void setRightToLeft(boolean flag) {
		view().rightToLeft = flag;
		changed();
	}

	/** The colour the selection is shown in, an index into the palette. */
	public void setViewColor(short color) {
		view().selectionColor = color;
		changed();
	}

	// ---- zoom and view type

	public int getZoom() {
		return view().zoom;
	}

	public void setZoom(int zoom) {
		view().zoom = zoom;
		changed();
	}

	/** True while the zoom is fixed by setZoomMode rather than fitted. */
	public boolean isZoomMode() {
		return view().hasFlag(SheetView.ZOOM_MODE);
	}

	public void setZoomMode(short zoom, boolean on) {
		view().setFlag(SheetView.ZOOM_MODE, on);
		if (on)
			view().setFlag(SheetView.FIT_MODE, false);
		setZoom(zoom);
	}

	/** True while the view fits the zoom to the window. */
	public boolean isFitMode() {
		return view().hasFlag(SheetView.FIT_MODE);
	}

	/** Fits the zoom to the window, to its width only unless both. */
	public void setFitMode(boolean both, boolean on) {
		view().setFlag(SheetView.FIT_MODE, on);
		view().setFlag(SheetView.FIT_BOTH, on && both);
		if (on)
			view().setFlag(SheetView.ZOOM_MODE, false);
		changed();
	}

	public int getViewType() {
		return view().getViewMode();
	}

	public void setViewType(short type) {
		view().setViewMode(type);
		changed();
	}

	/** Frozen panes that no longer freeze anything, as left after their rows were deleted. */
	public boolean isFreezeReset() {
		SheetView v = view();
		return v.frozen && v.splitRow <= 0 && v.splitCol <= 0;
	}

	// ---- what the view allows

	public boolean isEditable() {
		return view().isEditable();
	}

	public void setEditableView(boolean flag) {
		view().setFlag(SheetView.ALLOW_EDIT, flag);
	}

	public boolean isReadOnly() {
		return view().hasFlag(SheetView.READ_ONLY);
	}

	public void setReadOnlyView(boolean flag) {
		view().setFlag(SheetView.READ_ONLY, flag);
	}

	public boolean isLocked() {
		return view().hasFlag(SheetView.LOCKED);
	}

	public void setLockedView(boolean flag) {
		view().setFlag(SheetView.LOCKED, flag);
	}

	public boolean isHidden() {
		return view().hasFlag(SheetView.HIDDEN);
	}

	public void setHiddenView(boolean flag) {
		view().setFlag(SheetView.HIDDEN, flag);
		container.repaintView();
	}

	/** Protects the sheet shown, with no password and the default permissions, or lifts its protection. */
	public void setProtectedView(boolean flag) {
		sheet().setProtection(flag, null, 0x4400);
		container.repaintView();
	}

	public boolean isAutoRecalc() {
		return container.getWorkbook().isAutoRecalc();
	}

	// ---- the book's window

	/** 0 no tabs, 1 tabs at the bottom, 2 tabs on top (as the window keeps them for the files). */
	public short getShowTabs() {
		return (short) window().options;
	}

	public void setShowTabs(short show) {
		window().options = show;
		changed();
	}

	/** 0 off, 1 on, 2 shown when needed. */
	public short getShowHScrollBar() {
		return (short) window().horizontalScroll;
	}

	public void setShowHScrollBar(short show) {
		window().horizontalScroll = show;
		changed();
	}

	public short getShowVScrollBar() {
		return (short) window().verticalScroll;
	}

	public void setShowVScrollBar(short show) {
		window().verticalScroll = show;
		changed();
	}

	// ---- printing

	/** The width of the paper the sheet prints on, in twips. */
	public short getPageWidth() {
		return (short) Math.min(Short.MAX_VALUE, sheet().pageSetup.getPageWidth());
	}

	/** The pages the sheet prints on: the pages between its manual breaks. */
	public short getPageCount() {
		SheetModel sheet = sheet();
		return (short) ((sheet.getPrintInfo().getRowBreaks().size() + 1) * (sheet.getPrintInfo().getColBreaks().size() + 1));
	}

	/** The cell formats of the book. */
	public int getStyleCount() {
		return container.getWorkbook().getCellFormatCount();
	}
}
