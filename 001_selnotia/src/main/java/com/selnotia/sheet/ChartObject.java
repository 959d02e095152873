package com.selnotia.sheet;

import com.selnotia.shape.Shape;

/**
 * The handle of a chart on a sheet, as the sheet's list of graphic objects hands it out: the
 * shape is the chart's own sheet (a WorkSheet whose content is the chart).
 */
public class ChartObject extends ShapeNode {

	public ChartObject(Shape shape) {
		super(shape);
	}

	/** The sheet that holds the chart. */
	public WorkSheet getChartSheet() {
		return (WorkSheet) getShape();
	}
}
