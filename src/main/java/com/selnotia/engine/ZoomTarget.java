package com.selnotia.engine;

/**
 * What a view's zoom is set for (a window showing the view), told when the zoom changes.
 */
public interface ZoomTarget {

	/** The zoom of the view is now zoom percent. */
	void zoomChanged(short zoom);
}
