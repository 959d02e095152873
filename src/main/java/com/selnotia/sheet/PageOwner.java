package com.selnotia.sheet;

/**
 * The printer of a sheet's pages, as the drawings printed on them see it: the layout of the
 * current page and the part of it the cells take.
 */
public interface PageOwner {
	com.selnotia.view.PageView getLayout();

	/** The area of the page the cells may take, without its margins. */
	com.selnotia.draw.Rect getPageArea();

	/** The part of the page the cells printed take. */
	com.selnotia.draw.Rect getOutputBounds();
}
