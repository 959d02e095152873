package com.selnotia.sheet;

/**
 * The mouse options of a sheet view: dragging the fill handle, moving ranges, editing on a click,
 * selecting in several panes, and the guide shown while rows and columns are resized.
 */
public class SheetOptions extends DisplayOptions {
	boolean dragFill = true;
	boolean rangeMove = true;
	boolean clickEdit = true;
	boolean multiBlock = true;
	/** Filling a range also copies the borders of its edge. */
	boolean showBorders = true;
	boolean resizeGuide = true;
	/** Column widths are kept at half the size the mouse sets, for a view at half scale. */
	boolean halfScale;

	SheetOptions(DrawingContainer container) {
		super(container);
	}

	public boolean isDragFillEnabled() {
		return dragFill && isEnabled();
	}

	public boolean isRangeMove() {
		return rangeMove && isEnabled();
	}

	public boolean isClickEditEnabled() {
		return clickEdit && isEnabled();
	}

	public boolean isMultiBlock() {
		return multiBlock;
	}

	public boolean isShowBorders() {
		return showBorders;
	}

	public boolean showsResizeGuide() {
		return resizeGuide;
	}

	public boolean isHalfScale() {
		return halfScale;
	}

	/** The zoom of the sheet shown, in percent. */
	public int getZoom() {
		return container.getSheetView().zoom;
	}
}
