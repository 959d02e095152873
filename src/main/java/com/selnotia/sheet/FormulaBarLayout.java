package com.selnotia.sheet;

/**
 * The layout of the formula bar of a sheet view (DropDownList): whether the bar is collapsed to
 * one line (fitted), the width of its name box, the rows it shows when expanded and where the
 * split between its text and list panes lies.
 */
public class FormulaBarLayout {
	private boolean fitted = true;
	private boolean expanded = true;
	private int dropWidth = 100;
	private int visibleRows = 4;
	private int splitRows = 1;
	private double splitFraction = 0.5;

	public boolean isFitted() {
		return fitted;
	}

	/** The name box is shown. */
	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/** The width of the name box in pixels. */
	public int getDropWidth() {
		return dropWidth;
	}

	public void setDropWidth(int width) {
		dropWidth = Math.max(0, width);
	}

	/** Back to the bar as it starts: one line. */
	public void resetLayout() {
		setLayout(4, 1, true);
	}

	public int getVisibleRows() {
		return visibleRows;
	}

	/** Sets the rows the expanded bar shows; false when they are those already. */
	public boolean setVisibleRows(int rows) {
		rows = Math.max(1, rows);
		if (rows == visibleRows)
			return false;
		visibleRows = rows;
		splitRows = Math.min(splitRows, Math.max(1, rows - 1));
		return true;
	}

	public int getSplitRows() {
		return splitRows;
	}

	/** Sets the rows of the text pane above the split; false when they are those already. */
	public boolean setSplitRows(int rows) {
		rows = Math.max(1, Math.min(rows, visibleRows));
		if (rows == splitRows)
			return false;
		splitRows = rows;
		return true;
	}

	/** The bar shows rows rows, split after split; fitted collapses it to one line. */
	public void setLayout(int rows, int split, boolean fitted) {
		visibleRows = Math.max(1, rows);
		splitRows = Math.max(1, Math.min(split, visibleRows));
		this.fitted = fitted;
	}

	/** Where the split between the text and the list lies across the bar, from 0 to 1. */
	public double getSplitFraction() {
		return splitFraction;
	}

	public void setSplitFraction(double fraction) {
		splitFraction = Math.max(0, Math.min(1, fraction));
	}
}
