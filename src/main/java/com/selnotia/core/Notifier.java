package com.selnotia.core;

/**
 * Told how a selection is to change when it can't change itself (the cell asked for lies outside
 * its active range): the whole selection, its bounds, then its active cell.
 */
public interface Notifier {
	void selectionChanged();

	void boundsChanged(int top, int left, int bottom, int right);

	void cellChanged(int row, int col, int index);
}
