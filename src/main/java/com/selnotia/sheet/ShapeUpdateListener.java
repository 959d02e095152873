/*
 * Callback registered through a workbook's addListener, receiving refresh flags and a sheet.
 */
package com.selnotia.sheet;

interface ShapeUpdateListener {
	void update(boolean sizeChanged, boolean fullRefresh, boolean clearHitBoxes, short affectedSheet) throws InterruptedException;
}
