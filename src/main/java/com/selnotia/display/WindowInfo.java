package com.selnotia.display;

/**
 * The window a workbook is shown in: its bounds, the tab bar, scroll bars and zoom. It is the
 * book's window as the file formats write it (biff.WorkbookModel).
 */
public class WindowInfo extends com.selnotia.biff.WorkbookModel {

	/** The window of a book that is not yet shown. */
	/** What the window shows changed (objects were added to a sheet): the views lay it out anew. */
	public boolean dirty;

	public WindowInfo() {
		super(null);
	}

	/** The window of a new book: no bounds of its own, tabs and scroll bars shown. */
	public void reset() {
		hidden = false;
		scroll = false;
		options = 1;
		horizontalScroll = 1;
		verticalScroll = 1;
		windowBounds.set(0, 0, 0, 0);
		firstTab = 0;
		selectedTab = 0;
		tabRatio = 600;
		zoom = 1.0;
	}

	public void clear() {
		reset();
	}

	/**
	 * The window as a package's workbook view gives it: its edges in twips, the selected and first
	 * tabs, the share of the tab bar (0 to 1), whether it is hidden, and the display options (1
	 * shows the sheet tabs). A minimized window is restored: the book keeps no minimized state.
	 */
	public void setBounds(int left, int top, int right, int bottom, int selectedTab, int firstTab, double tabRatio,
			boolean hidden, boolean minimized, short options) {
		windowBounds.set(left, top, right, bottom);
		this.selectedTab = selectedTab;
		this.firstTab = firstTab;
		this.tabRatio = (int) Math.round(tabRatio * 1000);
		this.hidden = hidden;
		this.options = options;
	}

	/**
	 * The window as a SpreadsheetML workbook gives it: its edges in twips, the selected tab, the
	 * first tab shown, the active tab, the share of the tab bar (0 to 1), whether it is hidden or
	 * minimized, its display options (1 shows the sheet tabs) and the source of the change.
	 */
	public void setWindow(int left, int top, int right, int bottom, int selectedTab, int firstTab, int activeTab,
			double tabRatio, boolean hidden, boolean minimized, short options, Object source) {
		setBounds(left, top, right, bottom, activeTab, firstTab, tabRatio, hidden, minimized, options);
	}

	/** Position and size of the window, in twips. */

	public void setBounds(int x, int y, int width, int height) {
		windowBounds.set(x, y, x + width, y + height);
	}
}
