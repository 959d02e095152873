package com.selnotia.picture;

/**
 * The frame of a chart drawn on a sheet, whose drawing properties are written with the shape
 * that holds it; prepare brings them up to date with the chart first.
 */
public interface ChartFrame {
	void prepare();
}
