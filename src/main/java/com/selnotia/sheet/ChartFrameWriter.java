package com.selnotia.sheet;

import com.selnotia.picture.LabelShape;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

/**
 * Writes a drawn object that carries a chart: the chart it shows (a chart of the sheet) in a
 * graphic frame at the object's place, or, for a frame read from a file and kept as it was, that
 * frame again (as TwoCellAnchorWriter).
 */
public class ChartFrameWriter extends TwoCellAnchorWriter {

	@Override
	public void writeShape(StringWriter sw, Shape shape, DrawingPartWriter partWriter) {
		LabelShape label = (LabelShape) shape;
		Object chart = label.getChartData();
		if (chart instanceof WorkSheet) {
			new ChartWriter().writeFrame(sw, shape, (WorkSheet) chart, partWriter);
		} else {
			super.writeShape(sw, shape, partWriter);
		}
	}
}
