package com.selnotia.sheet;

/**
 * The settings of a sheet's window as the file readers set them: the zoom, the page views, the
 * options of the view (formulas, grid lines, headers, zeros...), the panes and the selection.
 */
public interface DefaultOptions {

	/** The zoom of the normal view, in percent; target, when given, is told of it. */
	void setZoomScale(short zoom, Object target);

	/** Shows the sheet in the page break preview (preview), or back in the normal view. */
	void setPageBreakPreview(boolean pageBreaks, boolean preview);

	/** The zoom of the page layout view (pageLayout) or of the normal view, in percent. */
	void setZoom(short zoom, boolean pageLayout);

	void setViewOptions(boolean formulas, boolean gridlines, boolean headers, boolean frozen, boolean zeros,
			boolean defaultGridColor, boolean rightToLeft, boolean outline, boolean frozenNoSplit, boolean selected,
			int topRow, int leftCol, com.selnotia.format.ColorRecord gridColor);

	/** Freezes (frozen, frozenNoSplit) or splits the panes, with the top row and left column of the lower right pane and the active pane. */
	void setPanes(boolean frozen, boolean frozenNoSplit, int xSplit, int ySplit, int topRow, int leftCol, int activePane);

	/** The selection of the active pane. */
	SelectionModel getSelection();
}
