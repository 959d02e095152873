package com.selnotia.biff;

import com.selnotia.draw.DirtyRect;

/**
 * The window a book is shown in: its position and size, whether it is hidden, its scroll bars
 * and sheet tabs, and its zoom.
 */
public class WorkbookModel implements OwnerModel {
	private final BiffBook biff;
	public boolean hidden;
	/** The window is minimized (WINDOW1's second bit, which the writer takes from hasScroll). */
	public boolean scroll;
	/** How the sheet tabs show: 0 not, 1 at the bottom, 2 on top; the files know only shown or not. */
	public int options = 1;
	/** How the scroll bars show: 0 not, 1 shown, 2 shown when needed; the files know only shown or not. */
	public int horizontalScroll = 1, verticalScroll = 1;
	/** In twips; an empty rectangle lets the writer choose a size. */
	public final DirtyRect windowBounds = new DirtyRect();
	public int firstTab;
	public int selectedTab;
	/** The width of the tab bar, in thousandths of the window width. */
	public int tabRatio = 600;
	public double zoom = 1.0;

	public WorkbookModel(BiffBook biff) {
		this.biff = biff;
	}

	/** The book whose window this is. */
	public BiffBook getBiff() {
		return biff;
	}

	public boolean hasHidden() {
		return hidden;
	}

	public boolean hasScroll() {
		return scroll;
	}

	public int getOptions() {
		return options;
	}

	public DirtyRect getWindowBounds() {
		return windowBounds;
	}

	public int getFirstTab() {
		return firstTab;
	}

	public int getSelectedTab() {
		return selectedTab;
	}

	public int getTabRatio() {
		return tabRatio;
	}

	public double getZoom() {
		return zoom;
	}
}
