package com.selnotia.display;

/**
 * The window a workbook is shown in: its bounds, the tab bar, scroll bars and zoom. It is the
 * book's window as the file formats write it (biff.WorkbookModel).
 */
public class WindowInfo extends com.selnotia.biff.WorkbookModel {

	/** The window of a book that is not yet shown. */
	public WindowInfo() {
		super(null);
	}

	/** The window of a new book: no bounds of its own, tabs and scroll bars shown. */
	public void reset() {
		hidden = false;
		scroll = true;
		options = 0;
		windowBounds.set(0, 0, 0, 0);
		firstTab = 0;
		selectedTab = 0;
		tabRatio = 600;
		zoom = 1.0;
	}

	public void clear() {
		reset();
	}

	/** Position and size of the window, in twips. */
	public void setBounds(int x, int y, int width, int height) {
		windowBounds.set(x, y, x + width, y + height);
	}
}
