package com.selnotia.sheet;

import com.selnotia.opc.Relationship;
import com.selnotia.shape.Shape;

import java.io.StringWriter;

/**
 * Writes a chart of a sheet's drawing as a DrawingML graphic frame (20.5.2.16 graphicFrame) that
 * refers to a chart part of its own (xl/charts/chartN.xml). The chart part's XML is made by
 * ChartXmlWriter and kept with the drawing's writer, which writes it after the drawing.
 */
public class ChartWriter extends DrawingXmlWriter {

	/** The relationship type of a chart part. */
	public static final String CHART_RELATIONSHIP =
			"http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";

	static final String CHART_NAMESPACE = "http://schemas.openxmlformats.org/drawingml/2006/chart";

	/** Default size of a chart sheet's chart, in EMUs (9 by 6.5 inches). */
	static final long CHART_SHEET_CX = 8229600L, CHART_SHEET_CY = 5943600L;

	/** Writes a chart on a worksheet: a two cell anchor holding its graphic frame. */
	@Override
	public void writeShape(StringWriter sw, Shape shape, DrawingPartWriter partWriter) {
		writeFrame(sw, shape, (WorkSheet) shape, partWriter);
	}

	/** Writes chart at the place of placed, in a two cell anchor. */
	void writeFrame(StringWriter sw, Shape placed, WorkSheet chart, DrawingPartWriter partWriter) {
		String relId = addChart(chart, partWriter);
		sw.write("<xdr:twoCellAnchor editAs=\"" + PictureWriter.editAs(placed) + "\">");
		writeAnchor(placed, sw, partWriter);
		writeGraphicFrame(sw, placed, relId, partWriter);
		sw.write("<xdr:clientData/>");
		sw.write("</xdr:twoCellAnchor>");
	}

	/**
	 * Writes the chart of a chart sheet: its graphic frame at the top left of the sheet, in an
	 * absolute anchor (a chart sheet's drawing has no cells to tie it to). Nothing is written when
	 * the sheet has no chart.
	 */
	public void writeChartSheet(StringWriter sw, WorkSheet chart, DrawingPartWriter partWriter) {
		if (chart == null) {
			return;
		}
		String relId = addChart(chart, partWriter);
		sw.write("<xdr:absoluteAnchor>");
		sw.write("<xdr:pos x=\"0\" y=\"0\"/>");
		sw.write("<xdr:ext cx=\"" + CHART_SHEET_CX + "\" cy=\"" + CHART_SHEET_CY + "\"/>");
		writeGraphicFrame(sw, chart, relId, partWriter);
		sw.write("<xdr:clientData/>");
		sw.write("</xdr:absoluteAnchor>");
	}

	/**
	 * Gives the chart a part name (xl/charts/chartN.xml, N counting the charts of the whole
	 * file) and a relationship of the drawing, writes its XML and queues it; returns the
	 * relationship's id.
	 */
	static String addChart(WorkSheet chart, DrawingPartWriter partWriter) {
		String path = "/xl/charts/chart" + (++partWriter.chartIndex) + ".xml";
		String relId = PictureWriter.nextRelId(partWriter);
		partWriter.drawingRels.add(relId, new Relationship(path, CHART_RELATIONSHIP, relId));
		StringWriter part = new StringWriter();
		new ChartXmlWriter().write(part, chart);
		partWriter.chartParts.put(relId, part);
		return relId;
	}

	/** The graphic frame of a chart: its name and id, and the chart part it refers to. */
	void writeGraphicFrame(StringWriter sw, Shape shape, String relId, DrawingPartWriter partWriter) {
		sw.write("<xdr:graphicFrame macro=\"\">");
		sw.write("<xdr:nvGraphicFramePr>");
		writeNonVisualProps(sw, shape, partWriter);
		sw.write("<xdr:cNvGraphicFramePr/>");
		sw.write("</xdr:nvGraphicFramePr>");
		sw.write("<xdr:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"0\" cy=\"0\"/></xdr:xfrm>");
		sw.write("<a:graphic><a:graphicData uri=\"" + CHART_NAMESPACE + "\">");
		sw.write("<c:chart xmlns:c=\"" + CHART_NAMESPACE + "\" xmlns:r=\"" + PictureWriter.R_NAMESPACE
				+ "\" r:id=\"" + relId + "\"/>");
		sw.write("</a:graphicData></a:graphic>");
		sw.write("</xdr:graphicFrame>");
	}
}
