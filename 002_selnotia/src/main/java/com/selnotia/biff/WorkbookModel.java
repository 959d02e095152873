package com.selnotia.biff;

import com.selnotia.draw.DirtyRect;

/**
 * The window a book is shown in: its position and size, whether it is hidden, its scroll bars
 * and sheet tabs, and its zoom.
 */
public class WorkbookModel implements OwnerModel {
	private final BiffBook biff;
	public boolean hidden;
	public boolean scroll = true;
	/** Further window options, one bit each. */
	public int options;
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
