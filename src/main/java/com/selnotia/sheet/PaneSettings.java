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
		// the selection goes on in the pane made active
		int pane = row > 0 && col > 0 ? 0 : row > 0 ? 2 : col > 0 ? 1 : 3;
		if (pane != view.activePane)
			view.setSelection(pane, view.getSelection());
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

	/** Back to one pane scrolled to the first cell. */
	public void resetView() {
		applyDefaults();
	}

	/** One of the four panes: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
	public Pane getPane(int pane) {
		return new Pane(pane);
	}

	/** A pane of the view: whether it is shown, and its first row and column. */
	public class Pane {
		private final int index;

		Pane(int index) {
			this.index = index;
		}

		/** 1 for a pane the split shows, 0 for one it doesn't. */
		public int getSize() {
			return view.isPaneVisible(index) ? 1 : 0;
		}

		/** Scrolls the pane so that its first row and column are row and col. */
		public void setPosition(int row, int col) {
			view.setTopRow(index, row);
			view.setLeftCol(index, col);
		}
	}
}
