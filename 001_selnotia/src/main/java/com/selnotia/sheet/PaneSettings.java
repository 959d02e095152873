package com.selnotia.sheet;

/**
 * The panes of a sheet in a view: where the window is split or frozen, the first row and column
 * of the lower and right panes, and the active pane. It reads and writes the settings of its
 * SheetView.
 */
public class PaneSettings {
	private final SheetView view;

	PaneSettings(SheetView view) {
		this.view = view;
	}

	/** One pane, no split, scrolled to the first cell. */
	public void applyDefaults() {
		view.gridSet = false;
		view.frozen = false;
		view.splitRow = 0;
		view.splitCol = 0;
		view.paneTopRow = 0;
		view.paneLeftCol = 0;
		view.activePane = 3;
		view.firstVisibleRow = 0;
		view.firstVisibleCol = 0;
	}

	public void clear() {
		applyDefaults();
	}

	/** Freezes the rows above row and the columns left of col. */
	public void freeze(int row, int col) {
		view.gridSet = row > 0 || col > 0;
		view.frozen = view.gridSet;
		view.splitRow = row;
		view.splitCol = col;
		view.paneTopRow = row;
		view.paneLeftCol = col;
		view.activePane = row > 0 && col > 0 ? 0 : row > 0 ? 2 : col > 0 ? 1 : 3;
	}

	public boolean isFrozen() {
		return view.frozen;
	}

	public int getFrozenRow() {
		return view.frozen ? view.splitRow : 0;
	}

	public int getFrozenCol() {
		return view.frozen ? view.splitCol : 0;
	}
}
