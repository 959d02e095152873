/*
 * Serializes one chart model into an Office Open XML chart part, a c:chartSpace document, written
 * into a StringWriter. write is the only public entry: it fills the four fields, prepares the
 * chart's data context and then emits the chart-space children in a fixed order, each through its
 * own helper. writeChart and writePlotArea walk down from the chart to its chart groups, series,
 * points, labels, trendlines, error bars and axes. Fills, lines and colours all go through
 * writeShapeProperties and toHexColor. Every helper opens and closes its elements in strict
 * nesting, so each startElement needs its endElement before its caller goes on.
 */
package com.selnotia.sheet;

import com.selnotia.util.XmlEscaper;
import com.selnotia.drawing.Axis;
import com.selnotia.drawing.AxisGroup;
import com.selnotia.drawing.AxisScale;
import com.selnotia.drawing.CategoryScale;
import com.selnotia.drawing.Chart;
import com.selnotia.drawing.ChartContext;
import com.selnotia.drawing.ChartGroup;
import com.selnotia.drawing.ChartLine;
import com.selnotia.drawing.ChartTitle;
import com.selnotia.drawing.DataLabel;
import com.selnotia.drawing.DataPoint;
import com.selnotia.drawing.DateScale;
import com.selnotia.drawing.ErrorBar;
import com.selnotia.drawing.Frame;
import com.selnotia.drawing.Legend;
import com.selnotia.drawing.LegendEntry;
import com.selnotia.drawing.MarkerSet;
import com.selnotia.drawing.PageSetup;
import com.selnotia.drawing.PlotArea;
import com.selnotia.drawing.Series;
import com.selnotia.sheet.ShapeFormat;
import com.selnotia.drawing.ShapeProperties;
import com.selnotia.drawing.TextShape;
import com.selnotia.drawing.Trendline;
import com.selnotia.drawing.UpDownBar;
import com.selnotia.drawing.ValueScale;
import com.selnotia.drawing.View3D;
import com.selnotia.enums.FillPreset;
import com.selnotia.enums.FillPresetWriter;
import com.selnotia.graphics.ShapePropertySource;
import com.selnotia.paint.ColorRef;
import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;
import com.selnotia.pivot.PivotHandle;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.CellValue;
import com.selnotia.format.ColorRecord;
import com.selnotia.paint.ColorRef;
import com.selnotia.util.LiteralArray;
import com.selnotia.util.NumberFormatter;
import com.selnotia.core.Sheet2;
import com.selnotia.util.StringUtil;
import com.selnotia.core.XmlWriter;

import java.io.StringWriter;

public class ChartXmlWriter {
	/**
	 * Set by write and read by toHexColor for the palette lookup, so colour helpers only work once
	 * write has stored it.
	 */
	private WorkSheet chartModel;
	/**
	 * Context of the chart being written; it is cast to SeriesContext for series names,
	 * references, literals and axis titles and to TitleContext for the chart caption.
	 */
	private ChartContext dataSource;
	/**
	 * The plot area's 3D flag, taken once per write; the pie, line and radar writers and the
	 * data-label position check read it, while the bar, area and axis-id code ask each chart group
	 * instead.
	 */
	private boolean is3D;
	/**
	 * Workbook of the sheet that owns the chart, handed to every TextBodyWriter created in
	 * writeTextBody.
	 */
	private Workbook workbook;

	/**
	 * The fields are assigned at the start because later helpers read them instead of taking
	 * parameters. The chart-space children then follow in one order: fixed settings, style, header
	 * fragment, pivot source, chart, shape and text properties, print settings, user shapes, pivot
	 * extensions and footer fragment.
	 */
	public void write(StringWriter writer, WorkSheet chartModel) {
		XmlWriter xmlWriter = new XmlWriter(writer);
		SheetImpl impl = SheetImpl.of(chartModel.owner.getSheet());
		workbook = impl.getBook();
		// The context is cast to SeriesContext and prepared straight after it is fetched, so the
		// preparation runs before any series name, reference or literal is read from it.
		dataSource = chartModel.getContext();
		((SeriesContext)dataSource).prepare();

		chartModel.getParent().attach();

		this.chartModel = chartModel;
		// Read only after the chart has been attached, and kept for the whole write.
		is3D = this.chartModel.getParent().getPlotArea().is3D();

		xmlWriter.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlWriter.startElement("c:chartSpace");
		xmlWriter.attribute("xmlns:c",
				"http://schemas.openxmlformats.org/drawingml/2006/chart");
		xmlWriter.attribute("xmlns:a",
				"http://schemas.openxmlformats.org/drawingml/2006/main");
		xmlWriter
				.attribute("xmlns:r",
						"http://schemas.openxmlformats.org/officeDocument/2006/relationships");

		// These three settings are fixed and never depend on the model.
		xmlWriter.emptyElement("c:date1904", "val", "0");
		xmlWriter.emptyElement("c:lang", "val", "en-US");
		xmlWriter.emptyElement("c:roundedCorners", "val", "0");
		int n;
		// A colour index of 0 writes no c:style at all; any other value is written as is, so index
		// 26 gives a c:style with val 26.
		if ((n = chartModel.getColorIndex()) != 0)
			xmlWriter.emptyElement("c:style", "val", String.valueOf(n));

		// A stored header fragment, when there is one, is placed right after the style, ahead of
		// everything the model builds.
		writeHeaderXml(chartModel, xmlWriter);

		writePivotSource(chartModel, xmlWriter);
		writeChart(chartModel, xmlWriter);
		writeObjectShapeProps(chartModel.getParent().frame, xmlWriter);
		writeTextProperties(chartModel.getParent().frame, xmlWriter);
		// Chart sheets get no c:printSettings, since their page setup is not written here.
		if (!impl.isChartSheet())
			writePrintSettings(chartModel.getParent().getPageSetup(), xmlWriter);
		writeUserShapes(chartModel, xmlWriter);
		writePivotExtLst(chartModel, xmlWriter);

		writeFooterXml(chartModel, xmlWriter);
		// Closes c:chartSpace; this only lands on the right element when every helper above left
		// its own elements balanced.
		xmlWriter.endElement();
	}

	/**
	 * Copies the chart's stored header fragment into the output; null writes nothing.
	 */
	private void writeHeaderXml(WorkSheet chartModel, XmlWriter xmlWriter) {
		String header = chartModel.getParent().getHeaderXml();
		if (header != null)
			xmlWriter.writeFragment(header, true);
	}

	/**
	 * Only marks that user shapes exist; the relationship id is fixed, so the part's relationship
	 * to its drawing has to use rId1.
	 */
	private void writeUserShapes(WorkSheet chartModel, XmlWriter xmlWriter) {
		if (chartModel.getParent().getUserShapes()!= null) {
			xmlWriter.emptyElement("c:userShapes", "r:id", "rId1");
		}
	}

	/**
	 * Both a stored pivot-source fragment and a generated c:pivotSource can be written, one after
	 * the other, when the chart has both.
	 */
	private void writePivotSource(WorkSheet chartModel, XmlWriter xmlWriter) {
		String xml = chartModel.getParent().getPivotSourceXml();
		if (xml != null)
			xmlWriter.writeFragment(xml, true);
		PivotHandle pivot = chartModel.getParent().getPivot();
		SheetImpl impl = SheetImpl.of(chartModel.owner.getSheet());
		if(pivot != null) {
			// The name joins a fixed "[0]" prefix, the sheet name and the pivot's range with "!":
			// sheet Data and range A1:C9 give [0]Data!A1:C9.
			String idx =  "[0]" + impl.getName() + "!" + pivot.getRangeRef();
			xmlWriter.startElement("c:pivotSource");
			xmlWriter.textElement("c:name",idx);
			xmlWriter.endElement();
		}
	}

	/**
	 * Same pattern as the header, but it reads the parent's footerXml field directly instead of
	 * through a getter.
	 */
	private void writeFooterXml(WorkSheet chartModel, XmlWriter xmlWriter) {
		String footer = chartModel.getParent().footerXml;
		if (footer != null)
			xmlWriter.writeFragment(footer, true);
	}

	private void writePivotExtLst(WorkSheet chartModel, XmlWriter xmlWriter) {
		// Only written for charts based on a pivot table
		if (chartModel.getParent().getPivot() != null) {
			// A constant block; no value from the model goes into it.
			xmlWriter
					.writeRaw("<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\"><c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories val=\"1\" /><c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" /></c14:pivotOptions></c:ext></c:extLst>");
		}
	}

	/**
	 * Called from writeChart after c:autoTitleDeleted and before any 3D view, floor or walls.
	 */
	private void writeBodyXml(WorkSheet chartModel, XmlWriter xmlWriter) {
		String xml = chartModel.getParent().getBodyXml();
		if (xml != null)
			xmlWriter.writeFragment(xml, true);
	}

	/**
	 * Margins come before the page setup inside c:printSettings; both are built from raw strings,
	 * not through element calls.
	 */
	private void writePrintSettings(PageSetup pageOptions, XmlWriter xmlWriter) {
		xmlWriter.writeRaw("<c:printSettings>");

		writePageMargins(pageOptions, xmlWriter);
		writePageSetup(pageOptions, xmlWriter);

		xmlWriter.writeRaw("</c:printSettings>");
	}

	/**
	 * All six margins are always written, each as the plain string form of the value its getter
	 * returns.
	 */
	private void writePageMargins(PageSetup pageOptions, XmlWriter xmlWriter) {
		xmlWriter.writeRaw("<c:pageMargins ");
		xmlWriter.writeRaw("b=\"" + pageOptions.getBottomMargin() + "\" ");
		xmlWriter.writeRaw("l=\"" + pageOptions.getLeftMargin() + "\" ");
		xmlWriter.writeRaw("r=\"" + pageOptions.getRightMargin() + "\" ");
		xmlWriter.writeRaw("t=\"" + pageOptions.getTopMargin() + "\" ");
		xmlWriter.writeRaw("header=\"" + pageOptions.getHeaderMargin() + "\" ");
		xmlWriter.writeRaw("footer=\"" + pageOptions.getFooterMargin() + "\" ");
		xmlWriter.writeRaw("/>");
	}

	/**
	 * The element is always written, but each attribute only when it differs from its default, so
	 * a default page gives an empty c:pageSetup.
	 */
	private void writePageSetup(PageSetup pageOptions, XmlWriter xmlWriter) {
		xmlWriter.writeRaw("<c:pageSetup ");

		short paperSize = pageOptions.getPaperSize();
		// Paper size is left out when it equals PageSetup.DEFAULT_PAPER_SIZE.
		if (paperSize != PageSetup.DEFAULT_PAPER_SIZE)
			xmlWriter.writeRaw("paperSize=\"" + paperSize + "\" ");

		int firstPage = pageOptions.getFirstPageNumber();
		if (firstPage > 1)
			xmlWriter.writeRaw("firstPageNumber=\"" + firstPage + "\" ");

		// Landscape pages write no orientation attribute; only portrait is written.
		if (!pageOptions.isLandscape())
			xmlWriter.writeRaw("orientation=\"portrait\" ");

		if (pageOptions.isBlackAndWhite())
			xmlWriter.writeRaw("blackAndWhite=\"1\" ");

		// The flag is written when automatic first-page numbering is off, alongside any
		// firstPageNumber greater than 1 written above.
		if (!pageOptions.isAutoFirstPageNumber())
			xmlWriter.writeRaw("useFirstPageNumber=\"1\" ");

		short hDPI = pageOptions.horizontalDpi;
		if (hDPI > 0)
			xmlWriter.writeRaw("horizontalDpi=\"" + hDPI + "\" ");

		short vDPI = pageOptions.verticalDpi;
		if (vDPI > 0)
			xmlWriter.writeRaw("verticalDpi=\"" + vDPI + "\" ");

		// DPI values are written only when positive, and copies only when more than one.
		int numCopies = pageOptions.getCopies();
		if (numCopies > 1)
			xmlWriter.writeRaw("copies=\"" + numCopies + "\" ");

		xmlWriter.writeRaw("/>");
	}

	// Chart section

	private void writeChart(WorkSheet chartModel, XmlWriter xmlWriter) {
		// Order inside c:chart: title, c:autoTitleDeleted, body fragment, 3D view with floor and
		// walls, plot area, legend, then the visibility and blank-cell settings.
		Chart parent = chartModel.getParent();

		xmlWriter.startElement("c:chart");

		// The caption decides both whether a c:title appears and, through writeTitleText, whether
		// it is linked text or rich text.
		String caption = ((TitleContext) dataSource).getTitle();
		writeTitle(parent.getTitle(), xmlWriter, caption);

		// Marked deleted whenever StringUtil.isEmpty reports the caption empty, whatever the
		// title's own visibility.
		xmlWriter.emptyElement("c:autoTitleDeleted", "val", StringUtil.isEmpty(
				((TitleContext) dataSource).getTitle(), false) ? "1" : "0");
		writeBodyXml(chartModel, xmlWriter);

		// 3D charts write their view, then both walls from the same wall properties.
		if (is3D) {
			writeView3D(parent.getView3D(), xmlWriter);

			xmlWriter.startElement("c:floor");
			writeShapeProperties(parent.getPlotArea().getFloor(), xmlWriter);
			xmlWriter.endElement();

			xmlWriter.startElement("c:sideWall");
			writeShapeProperties(parent.getPlotArea().getWall(), xmlWriter);
			xmlWriter.endElement();

			xmlWriter.startElement("c:backWall");
			writeShapeProperties(parent.getPlotArea().getWall(), xmlWriter);
			xmlWriter.endElement();
		}

		writePlotArea(parent.getPlotArea(), xmlWriter);
		writeLegend(parent.getLegend(), xmlWriter);

		// written either way: the reader keeps its own default (visible only) where none is written
		xmlWriter.emptyElement("c:plotVisOnly", "val", chartModel.getChartSheet().isPlotVisibleOnly() ? "1" : "0");
		// The model's code is mapped through dispBlanksAsName; code 2, for example, gives span.
		xmlWriter.emptyElement("c:dispBlanksAs", "val",
				dispBlanksAsName(chartModel.getChartSheet().getDisplayBlanksAs()));

		// Tri-state: null leaves the element out, and true or false write 1 or 0.
		if (parent.showDLblsOverMax != null) {
			xmlWriter.emptyElement("c:showDLblsOverMax", "val",
					parent.showDLblsOverMax.booleanValue() ? "1" : "0");
		}
		xmlWriter.endElement();
	}

	/**
	 * Maps the blank-cell display code 0, 1, 2 to gap, zero, span; any other code gives null.
	 */
	private String dispBlanksAsName(int value) {
		switch (value) {
		case 0:
			return "gap";
		case 1:
			return "zero";
		case 2:
			return "span";
		}
		return null;
	}

	private void writeTitle(ChartTitle title, XmlWriter xmlWriter, String caption) {
		// if there is text to show, or should it be shown programmatically
		if ((caption != null && caption.length() > 0) || title.isVisible()) {
			// Inside c:title the order is text, layout, overlay, then shape properties.
			xmlWriter.startElement("c:title");
			writeTitleText((TextShape) title, xmlWriter, caption);
			writeLayout(title, xmlWriter);
			// Overlay is written only when set, with the boolean as its value.
			if (title.overlay != null) {
				xmlWriter.startElement("c:overlay");
				xmlWriter.attribute("val", title.overlay.booleanValue());
				xmlWriter.endElement();
			}

			writeObjectShapeProps(title, xmlWriter);
			xmlWriter.endElement();
		}
	}

	/**
	 * Writes the layout, then one element per chart group of a known type, then the axes, then the
	 * frame's shape properties.
	 */
	private void writePlotArea(PlotArea pa, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:plotArea");
		writeLayout(pa.frame, xmlWriter);

		// A single pie, doughnut or of-pie group clears this for the whole plot area, so no axes
		// are written even when other groups are present.
		boolean axesRequired = true;
		// axes with no chart group of a known type to point at them make a part no reader takes
		boolean grouped = false;
		// Write the core of a chart, based per series

		for (int i = 0; i < (pa.getChartGroups(false)).count(); i++) {
			// getChartGroups(false) is asked again on every pass, both for the count and for each
			// group.
			ChartGroup chart = pa.getChartGroups(false).get(i);
			// Codes 0 and 4 are bars, 1 lines, 2 and 3 areas, 6 pies, 7 doughnuts, 8 scatter, 9
			// bubbles, 10 of-pie, 11 radar and 13 surface; 5, 12 and any other code write nothing.
			switch (chart.getType()) {
			case 0:
			case 4:
				// Code 0 becomes barDir col and code 4 becomes barDir bar.
				writeBarChart(chart, xmlWriter, chart.getType() == 0);
				break;
			case 1:
				writeLineChart(chart, xmlWriter);
				break;
			case 2:
			case 3:
				writeAreaChart(chart, xmlWriter);
				break;
			case 6:
				axesRequired = false;
				writePieChart(chart, xmlWriter);
				break;
			case 7:
				axesRequired = false;
				writeDoughnutChart(chart, xmlWriter);
				break;
			case 8:
				writeScatterChart(chart, xmlWriter);
				break;
			case 9:
				writeBubbleChart(chart, xmlWriter);
				break;
			case 10:
				axesRequired = false;
				writeOfPieChart(chart, xmlWriter);
				break;
			case 11:
				writeRadarChart(chart, xmlWriter);
				break;
			case 13:
				writeSurfaceChart(chart, xmlWriter);
				break;
			case 5:
			case 12:
			default:
				// continue skips the grouped flag below, so a plot area with only these groups
				// writes no axes.
				continue;
			}
			grouped = true;
		}

		// Write axis, if we need to
		if (axesRequired && grouped) {
			// Axis group 0 is always written when axes are needed; group 1 only when the plot area
			// holds more than one.
			writeAxes(pa.getAxisGroup(0), xmlWriter);
			if (pa.getAxisGroupCount() > 1)
				writeAxes(pa.getAxisGroup(1), xmlWriter);
		}

		// Shape properties of the plot-area frame are left out while the frame is default.
		if (!pa.frame.isDefault(false)) {
			writeObjectShapeProps(pa.frame, xmlWriter);
		}

		xmlWriter.endElement();
	}

	private void writeChartRaw(Chart chart, XmlWriter xmlWriter) {
		String xml = chart.getRawXml();
		if (xml != null)
			xmlWriter.writeFragment(xml, true);
	}

	/**
	 * c:layout is always written, and stays empty when both position and size are automatic.
	 */
	private void writeLayout(TextShape shape, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:layout");

		// The cached flag is read before the layout is fetched; when it was false,
		// clearLayoutCache is called once writing is done.
		boolean temp = shape.isLayoutCached();
		Frame.Layout layOut = shape.getFrame().getLayout();
		// A manual layout appears when either position or size is not automatic.
		if (!layOut.isAutoPosition() || !layOut.isAutoSize()) {
			xmlWriter.startElement("c:manualLayout");
			// Offset mode writes only x and y offsets, with no modes, target or size.
			if (layOut.isOffsetMode()) {
				xmlWriter.startElement("c:x");
				xmlWriter.attribute("val", layOut.getOffsetX());
				xmlWriter.endElement();
				xmlWriter.startElement("c:y");
				xmlWriter.attribute("val", layOut.getOffsetY());
				xmlWriter.endElement();
			} else {
				// An inner target is written before the modes.
				if (layOut.isInnerTarget()) {
					xmlWriter.startElement("c:layoutTarget");
					xmlWriter.attribute("val", "inner");
					xmlWriter.endElement();
				}
				// Repeats the outer test, so within this branch the edge modes and the x and y
				// values are always written.
				if (!layOut.isAutoPosition() || !layOut.isAutoSize()) {
					xmlWriter.startElement("c:xMode");
					xmlWriter.attribute("val", "edge");
					xmlWriter.endElement();

					xmlWriter.startElement("c:yMode");
					xmlWriter.attribute("val", "edge");
					xmlWriter.endElement();

					xmlWriter.startElement("c:x");
					xmlWriter.attribute("val", layOut.getX());
					xmlWriter.endElement();

					xmlWriter.startElement("c:y");
					xmlWriter.attribute("val", layOut.getY());
					xmlWriter.endElement();
				}
				// Width and height follow only when the size itself is not automatic, so a fixed
				// position with automatic size writes x and y alone.
				if (!layOut.isAutoSize()) {

					xmlWriter.startElement("c:w");
					xmlWriter.attribute("val", layOut.getWidth());
					xmlWriter.endElement();

					xmlWriter.startElement("c:h");
					xmlWriter.attribute("val", layOut.getHeight());
					xmlWriter.endElement();
				}
			}
			xmlWriter.endElement();

		}
		// Put after the manual layout so the layout read above is complete before the cache is
		// cleared.
		if (!temp)
			shape.clearLayoutCache();

		xmlWriter.endElement();
	}

	/**
	 * The scatter style is fixed to lineMarker; varyColors, series and axis ids follow.
	 */
	private void writeScatterChart(ChartGroup chart, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:scatterChart");
		xmlWriter.emptyElement("c:scatterStyle", "val", "lineMarker");
		writeVaryColors(chart, xmlWriter);
		writeAllSeries(chart, xmlWriter);
		writeAxisIds(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Doughnuts write no axis ids, in line with writePlotArea writing no axes for them.
	 */
	private void writeDoughnutChart(ChartGroup chart, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:doughnutChart");
		writeVaryColors(chart, xmlWriter);
		writeAllSeries(chart, xmlWriter);

		// Angle and hole size always come after the series.
		xmlWriter.emptyElement("c:firstSliceAng", "val", String.valueOf(chart.getFirstSliceAngle()));
		xmlWriter.emptyElement("c:holeSize", "val", String.valueOf(chart.getHoleSize()));

		xmlWriter.endElement();
	}

	/**
	 * Bubble scale always follows the series.
	 */
	private void writeBubbleChart(ChartGroup chart, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:bubbleChart");
		writeVaryColors(chart, xmlWriter);
		writeAllSeries(chart, xmlWriter);
		xmlWriter.emptyElement("c:bubbleScale", "val", String.valueOf(chart.getBubbleScale()));

		// Negative bubbles are always shown, whatever the model holds.
		xmlWriter.emptyElement("c:showNegBubbles", "val", "1");

		writeAxisIds(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Of-pie charts write no axis ids; the split settings come after the gap width.
	 */
	private void writeOfPieChart(ChartGroup chart, XmlWriter xmlWriter) {
		// When isAutoSplit is true the split type is written as auto and no split position or
		// custom split follows.
		boolean customSplit = chart.isAutoSplit();

		xmlWriter.startElement("c:ofPieChart");

		xmlWriter.emptyElement("c:ofPieType", "val", chart.isBarOfPie() ? "bar" : "pie");
		writeVaryColors(chart, xmlWriter);
		writeAllSeries(chart, xmlWriter);
		writeGapWidth(chart, xmlWriter);

		short splitType = chart.getSplitType();
		// A split type of 0 writes neither c:splitType nor any split position.
		if (splitType != 0)
			xmlWriter.emptyElement("c:splitType", "val", customSplit ? "auto"
					: splitTypeName(splitType));

		// Codes 1, 2 and 3 write c:splitPos from the split value, percent and position; code 4
		// lists the points that go to the second pie.
		if (!customSplit) {
			switch (splitType) {
			case 1:
				xmlWriter.emptyElement("c:splitPos", "val",
						String.valueOf(chart.getSplitValue()));
				break;
			case 2:
				xmlWriter.emptyElement("c:splitPos", "val",
						String.valueOf(chart.getSplitPercent()));
				break;
			case 3:
				xmlWriter.emptyElement("c:splitPos", "val",
						String.valueOf(chart.getSplitPosition()));
				break;
			case 4: { // custom
				xmlWriter.startElement("c:custSplit");
				// The point count comes from series 0, so this path needs at least one series;
				// with five points where 3 and 4 are in the second pie, it writes c:secondPiePt 3
				// and 4.
				int count = chart.getSeries(0).getPointCount();
				for (int i = 0; i < count; i++) {
					if (chart.isInSecondPie(i)) {
						xmlWriter.emptyElement("c:secondPiePt", "val",
								String.valueOf(i));
					}
				}
				xmlWriter.endElement();
				break;
			}
			case 0:
			}
		}

		// Second pie size is always written, and series lines only when visible.
		xmlWriter.emptyElement("c:secondPieSize", "val",
				String.valueOf(chart.getSecondPieSize()));

		writeWrappedElement("c:serLines", chart.getSeriesLines(), xmlWriter);
		xmlWriter.endElement();

	}

	/**
	 * Maps split type codes: 0 and 3 to pos, 1 to val, 2 to percent, 4 to cust; others give null.
	 */
	private String splitTypeName(int value) {
		switch (value) {
		case 0:
		case 3:
			return "pos";
		case 1:
			return "val";
		case 2:
			return "percent";
		case 4:
			return "cust";
		}
		return null;
	}

	/**
	 * Uses the plot-area flag from write, not the group's own 3D flag.
	 */
	private void writePieChart(ChartGroup chart, XmlWriter xmlWriter) {
		boolean is3D = this.is3D;

		xmlWriter.startElement(is3D ? "c:pie3DChart" : "c:pieChart");

		writeVaryColors(chart, xmlWriter);

		writeAllSeries(chart, xmlWriter);

		// Only flat pies write a first-slice angle.
		if (!is3D) {
			xmlWriter.emptyElement("c:firstSliceAng", "val", String.valueOf(chart.getFirstSliceAngle()));

		}

		xmlWriter.endElement();
	}

	/**
	 * Stock groups, chosen by isStock, write c:stockChart with no grouping and no marker flag;
	 * otherwise the plot-area flag picks 3D or 2D line.
	 */
	private void writeLineChart(ChartGroup chart, XmlWriter xmlWriter) {

		boolean is3D = this.is3D;

		boolean isStockChart = chart.isStock();

		// Stock wins over 3D when both apply.
		xmlWriter.startElement(isStockChart ? "c:stockChart" : (is3D ? "c:line3DChart"
				: "c:lineChart"));

		if (!isStockChart)
			writeGrouping(chart, xmlWriter);

		writeVaryColors(chart, xmlWriter);

		writeAllSeries(chart, xmlWriter);

		// c:marker val 1 is written only for flat, non-stock line charts.
		if (!is3D && !isStockChart) {
			xmlWriter.emptyElement("c:marker", "val", "1");
		}

		writeWrappedElement("c:dropLines", chart.getDropLines(), xmlWriter);

		// Gap depth follows the plot-area flag, while the high-low lines and up-down bars below
		// follow the group's own is3D.
		if (is3D)
			xmlWriter.emptyElement("c:gapDepth", "val", String.valueOf(chart.getGapDepth()));

		if (!chart.is3D()) {
			writeWrappedElement("c:hiLowLines", chart.getHiLowLines(), xmlWriter);
			writeUpDownBars(chart, xmlWriter);
		}

		writeAxisIds(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * The radar style is mapped from the group's radarStyle field; varyColors, series and axis ids
	 * follow.
	 */
	private void writeRadarChart(ChartGroup chart, XmlWriter xmlWriter) {
		boolean is3D = this.is3D;
		boolean isFilled = chart.isStock();

		xmlWriter.startElement("c:radarChart");

		// A style of 0 or any unknown code is written as filled.
		xmlWriter.emptyElement("c:radarStyle", "val", radarStyleName(chart.radarStyle));

		writeVaryColors(chart, xmlWriter);

		writeAllSeries(chart, xmlWriter);

		writeAxisIds(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * The 3D choice comes from isSurface3D; surface groups write no varyColors and no grouping.
	 */
	private void writeSurfaceChart(ChartGroup chart, XmlWriter xmlWriter) {
		boolean is3D = chart.isSurface3D();
		boolean isStockChart = chart.isStock();

		xmlWriter.startElement(is3D ? "c:surface3DChart" : "c:surfaceChart");

		// Wireframe is written only when set; nothing is written for false.
		if (chart.wireframe) {
			xmlWriter.emptyElement("c:wireframe", "val", "1");
		}

		writeAllSeries(chart, xmlWriter);

		writeAxisIds(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Maps 1 to marker, 2 to standard, and 0 or anything else to filled.
	 */
	private String radarStyleName(int value) {
		switch (value) {
		case 1:
			return "marker";
		case 2:
			return "standard";
		case 0:
		default:
			return "filled";
		}
	}

	/**
	 * Uses the group's own is3D, both for the element name and for the gap depth.
	 */
	private void writeAreaChart(ChartGroup chart, XmlWriter xmlWriter) {
		boolean is3D = chart.is3D();

		xmlWriter.startElement(is3D ? "c:area3DChart" : "c:areaChart");

		// Area grouping has no clustered case, so it goes through writeGrouping.
		writeGrouping(chart, xmlWriter);

		writeVaryColors(chart, xmlWriter);

		writeAllSeries(chart, xmlWriter);

		writeWrappedElement("c:dropLines", chart.getDropLines(), xmlWriter);

		if (is3D)
			xmlWriter.emptyElement("c:gapDepth", "val", String.valueOf(chart.getGapDepth()));

		writeAxisIds(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * chartColChart picks column or horizontal bars, and the group's own is3D picks the element
	 * name and the gap depth.
	 */
	private void writeBarChart(ChartGroup chart, XmlWriter xmlWriter,
			boolean chartColChart) {
		boolean is3D = chart.is3D();

		xmlWriter.startElement(is3D ? "c:bar3DChart" : "c:barChart");

		xmlWriter.emptyElement("c:barDir", "val", chartColChart ? "col" : "bar");

		String grouping;
		// Stacked groups are percentStacked or stacked; otherwise clustered or standard.
		if (chart.isStacked()) {
			if (chart.isPercentStacked())
				grouping = "percentStacked";
			else
				grouping = "stacked";
		} else if (chart.isClustered())
			grouping = "clustered";
		else
			grouping = "standard";

		xmlWriter.emptyElement("c:grouping", "val", grouping);

		writeVaryColors(chart, xmlWriter);

		writeAllSeries(chart, xmlWriter);

		// Gap width is left out at 150, and gap depth is written only for 3D groups.
		writeGapWidth(chart, xmlWriter);

		if (is3D)
			xmlWriter.emptyElement("c:gapDepth", "val", String.valueOf(chart.getGapDepth()));

		// The overlap is written negated and only when nonzero: an overlap of 25 gives val -25.
		int overlap = chart.getOverlap();
		if (overlap != 0)
			xmlWriter.emptyElement("c:overlap", "val", String.valueOf(-overlap));

		writeWrappedElement("c:serLines", chart.getSeriesLines(), xmlWriter);
		writeAxisIds(chart, xmlWriter);

		xmlWriter.endElement();
	}

	/**
	 * Always written, as 1 or 0.
	 */
	private void writeVaryColors(ChartGroup chart, XmlWriter xmlWriter) {
		xmlWriter.emptyElement("c:varyColors", "val", chart.isVaryColors() ? "1" : "0");
	}

	/**
	 * 150 is treated as the default and left out; a gap of 100 writes c:gapWidth 100.
	 */
	private void writeGapWidth(ChartGroup chart, XmlWriter xmlWriter) {
		int gap = chart.getGapWidth();
		if (gap != 150)
			xmlWriter.emptyElement("c:gapWidth", "val", String.valueOf(gap));
	}

	/**
	 * Series are written in index order 0 to count minus 1, as the group returns them.
	 */
	private void writeAllSeries(ChartGroup chart, XmlWriter xmlWriter) {
		int count = chart.getSeriesCount();
		for (int i = 0; i < count; i++)
			writeSeriesEntry(chart.getSeries(i), xmlWriter);
	}

	/**
	 * Element order inside c:ser: idx, order, tx, spPr, the type-specific part, points, labels,
	 * trendlines, error bars, the category and value data, bubble data, bubble3D, shape, smooth.
	 */
	private void writeSeriesEntry(Series series, XmlWriter xmlWriter) {
		short serieType = series.getChartType();

		xmlWriter.startElement("c:ser");
		xmlWriter.startElement("c:idx");
		xmlWriter.attribute("val", series.getIndex());
		xmlWriter.endElement();
		xmlWriter.startElement("c:order");
		xmlWriter.attribute("val", series.getOrder());
		xmlWriter.endElement();

		SeriesContext aux = (SeriesContext) dataSource;
		// Dimension 0 of the context series holds the reference of the series name; the name
		// itself comes from the same context series.
		String xml = aux.getSeries(series.getIndex()).getDimension(0).getReference(true);
		String name = aux.getSeries(series.getIndex()).getName();

		// c:tx is written when either the reference or the name has text; a null reference writes
		// the name as literal c:v, otherwise the reference goes in a c:strRef.
		if (StringUtil.hasText(xml, false)
				|| StringUtil.hasText(name, false)) {
			xmlWriter.startElement("c:tx");
			if (xml == null)
				xmlWriter.textElement("c:v", name);
			else
				writeStrRef(xml, xmlWriter);
			xmlWriter.endElement();
		}

		writeShapeProperties(series.getShapeProperties(), xmlWriter);

		// Codes 0, 4 and 9 write invertIfNegative, codes 1 and 8 a marker, codes 6 and 7 an
		// explosion; other codes write none of these.
		switch (serieType) {
		case 4:
		case 0:
		case 9: {
			boolean ifn = series.isInvertIfNegative();
			xmlWriter.startElement("c:invertIfNegative");
			xmlWriter.attribute("val", ifn ? "1" : "0");
			xmlWriter.endElement();
			break;
		}
		case 1:
		case 8:
			// Handle any marker for the series line
			if (!series.hasNoMarker()) {
				// The marker is looked up in the series' marker set by the series index.
				writeMarker(series.markers, xmlWriter, series.getIndex());
			}
			break;
		case 6:
		case 7:
			// Explosion is written only when the series has one.
			if (!series.hasNoExplosion()) {
				xmlWriter.emptyElement("c:explosion", "val",
						String.valueOf(series.getExplosion()));
			}
			break;
		default:
			break;
		}

		writeDataPoints(series, xmlWriter);

		writeDataLabels(series, xmlWriter);

		int trendlineCount = series.getTrendlineCount();
		for (int i = 0; i < trendlineCount; i++) {
			Trendline trendline = series.getTrendline(i);
			writeTrendline(trendline, xmlWriter);
		}

		// Error bars 2 and 3 are the y pair and are written before the x pair 0 and 1, each pair
		// as first plus, then minus.
		writeErrBars(series.getErrorBar(2), series.getErrorBar(3), "y", xmlWriter);
		writeErrBars(series.getErrorBar(0), series.getErrorBar(1), "x", xmlWriter);
		// Dimension 2 holds categories, or x values for codes 8 and 9; dimension 1 holds values,
		// or y values; the value type from the context chooses string or number references.
		writeDimension(series, (serieType == 8 || serieType ==  9) ? "c:xVal" : "c:cat", 2, aux.getValueType(0, 2), xmlWriter);
		writeDimension(series, (serieType == 8 || serieType == 9) ? "c:yVal" : "c:val", 1, aux.getValueType(0, 1), xmlWriter);

		// Only code 9 writes bubble sizes, taken from dimension 3.
		if (serieType  == 9)
			writeDimension(series, "c:bubbleSize", 3, aux.getValueType(0, 3), xmlWriter);

		// bubble3D is written for codes 9, 11 and 13 when the series flag is set.
		if ((serieType  == 9 || serieType  == 11 || serieType  == 13) && series.bubble3D)
			xmlWriter.emptyElement("c:bubble3D", "val", "1");

		// Both flags give cone, hasRoundShape alone gives cylinder, hasPointedShape alone gives
		// pyramid, and neither writes no c:shape.
		boolean cone = series.hasRoundShape();
		boolean cylinder = series.hasPointedShape();
		if (cone || cylinder) {
			xmlWriter.emptyElement("c:shape", "val", cone && cylinder ? "cone"
					: cone ? "cylinder" : "pyramid");
		}

		// Codes 1 and 8 always write c:smooth, as 1 or 0.
		if (serieType == 1 || serieType ==  8)
			xmlWriter
					.emptyElement("c:smooth", "val", series.isSmoothedLine() ? "1" : "0");

		xmlWriter.endElement();
	}

	/**
	 * The reference is escaped with XmlEscaper before it becomes the c:f text; no string cache is
	 * written.
	 */
	private void writeStrRef(String xml, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:strRef");
		xmlWriter.textElement("c:f", XmlEscaper.escape(xml));
		xmlWriter.endElement();
	}

	/**
	 * An automatic marker writes nothing at all.
	 */
	private void writeMarker(MarkerSet marker, XmlWriter xmlWriter,
			int seriesIndex) {
		// seriesIndex picks the marker out of the set, for series and for point markers alike.
		MarkerSet.Marker point = marker.getMarker(seriesIndex);
		if (!point.isAutomatic()) {
			xmlWriter.startElement("c:marker");

			int symbol = point.getSymbol();
			xmlWriter.startElement("c:symbol");
			xmlWriter.attribute("val", markerSymbolName(symbol));
			xmlWriter.endElement();

			// Symbol 0 maps to none, and then only the symbol is written, with no size or shape
			// properties.
			if (symbol != 0) {
				xmlWriter.startElement("c:size");
				xmlWriter.attribute("val", point.getSize());
				xmlWriter.endElement();
				// Shape properties follow the size only when the marker is not auto-formatted.
				if (!point.isAutoFormat())
					writeShapeProperties(point, xmlWriter);
			}
			xmlWriter.endElement();
		}

	}

	/**
	 * Codes 3 and 10 both map to triangle and 7 and 11 both to dash; codes outside 0 to 11 give
	 * null.
	 */
	private String markerSymbolName(int value) {
		switch (value) {
		case 0:
			return "none";
		case 1:
			return "square";
		case 2:
			return "diamond";
		case 3:
		case 10:
			return "triangle";
		case 4:
			return "x";
		case 5:
			return "star";
		case 6:
			return "dot";
		case 7:
		case 11:
			return "dash";
		case 8:
			return "circle";
		case 9:
			return "plus";
		}
		return null;
	}

	/**
	 * Points without a format are skipped, so only formatted points can produce a c:dPt.
	 */
	private void writeDataPoints(Series series, XmlWriter xmlWriter) {

		int count = series.getPointCount();
		for (int j = 0; j < count; j++) {
			DataPoint point = series.getPoint(j);
			if (!point.hasFormat())
				continue;

			ShapePropertySource fill = new ShapeProperties(
					null, point.getShape().getFillOptions(), point.getShape().getLineOptions());
			// isBold holds whether the point's fill and line together are default.
			boolean isBold = fill.isDefault();

			// A formatted point still writes nothing unless it has an explosion, an invert flag, a
			// marker or non-default fill or line.
			if (point.isExploded() || point.hasInvertIfNegative() || point.hasMarker() || !isBold) {
				xmlWriter.startElement("c:dPt");
				xmlWriter.startElement("c:idx");
				// idx is the point's position j in the series.
				xmlWriter.attribute("val", j);
				xmlWriter.endElement();

				if (point.hasInvertIfNegative()) {
					xmlWriter.startElement("c:invertIfNegative");
					xmlWriter.attribute("val",
							point.isInvertIfNegative() ? 1 : 0);
					xmlWriter.endElement();
				}

				if (point.hasMarker()) {
					writeMarker(point.getMarkers(), xmlWriter, series.getIndex());
				}

				if (point.isExploded()) {
					xmlWriter.startElement("c:explosion");
					xmlWriter.attribute("val", point.getExplosion());

					xmlWriter.endElement();
				}

				// Shape properties always come last inside c:dPt.
				writeRangeShapeProps(point.getShape(), xmlWriter);

				xmlWriter.endElement();
			}
		}
	}

	/**
	 * Labels are written when the series label has any flags, or when at least one point label has
	 * text or show flags.
	 */
	private void writeDataLabels(Series series, XmlWriter xmlWriter) {
		DataLabel overallLabel = series.getDataLabel();
		// flags is the series-wide bit set of parts to show; 0 means the series shows no labels of
		// its own.
		boolean show = overallLabel.getOptions().flags != 0;

		int current, count = series.getPointCount();

		if (!show) {
			// check for a data point's attached label
			for (current = 0; current < count; current++) {
				DataPoint point = series.getLabelPoint(current);
				DataLabel label = point.label;
				if (label.hasText() || label.hasShowFlags()) {
					show = true;
					break;
				}
			}
		}

		// Every point index is passed on, and writeDataLabel skips points with nothing to show.
		if (show) {
			xmlWriter.startElement("c:dLbls");

			for (current = 0; current < count; current++) {
				writeDataLabel(series, current, xmlWriter);
			}

			// With series flags set, the series options follow the point labels; with none,
			// c:delete hides every label except the point labels written above.
			if (overallLabel.getOptions().flags != 0) {
				writeLabelOptions(overallLabel, xmlWriter);

				// Leader lines are written only while visible, after c:showLeaderLines val 1.
				if (overallLabel.getLeaderLines().isVisible()) {
					xmlWriter.startElement("c:showLeaderLines");
					xmlWriter.attribute("val", 1);
					xmlWriter.endElement();

					writeWrappedElement("c:leaderLines", overallLabel
							.getLeaderLines(), xmlWriter);
				}
			} else {
				// suppress all labels
				writeDelete(xmlWriter);
			}
			xmlWriter.endElement();
		}
	}

	/**
	 * Writes nothing for an invisible line; a visible line with default shape properties becomes
	 * an empty element.
	 */
	private void writeWrappedElement(String name, ChartLine opt,
			XmlWriter xmlWriter) {
		if (opt.isVisible()) {
			xmlWriter.startElement(name);
			writeShapeProperties(opt.getShapeProperties(), xmlWriter);
			xmlWriter.endElement();
		}
	}

	/**
	 * The index written is the point position, not any index stored on the label.
	 */
	private void writeDataLabel(Series series, int current,
			XmlWriter xmlWriter) {
		DataPoint point = series.getLabelPoint(current);
		DataLabel attached = point.label;
		if (attached.hasText() || attached.hasShowFlags()) {
			xmlWriter.startElement("c:dLbl");
			xmlWriter.emptyElement("c:idx", "val", String.valueOf(current));

			// Layout and rich text are written only for a label with its own text, and the rich
			// text only when the label is not automatic text.
			if (attached.hasText()) {
				writeLayout(attached.getTextFrame(), xmlWriter);
				if (!attached.getOptions().isAutoText()) {
					writeTitleText(attached.getTextFrame(), xmlWriter, null);
				}
			}
			writeLabelOptions(attached, xmlWriter);
			xmlWriter.endElement();
		}
	}

	/**
	 * Indexed by position code minus 1: code 1 gives outEnd and code 9 gives bestFit.
	 */
	private static String[] dLblPosNames = { "outEnd", "inEnd", "ctr",
			"inBase", "t", "b", "l", "r", "bestFit" };

	/**
	 * Order: number format, shape and text properties for labels with text, position, show flags,
	 * separator.
	 */
	private void writeLabelOptions(DataLabel label, XmlWriter xmlWriter) {
		// the number format of the values shown, with a text of the label's own or without
		writeNumFmt(label.getTextFrame(), xmlWriter);

		if (label.hasText()) {
			writeObjectShapeProps(label.getTextFrame(), xmlWriter);
			writeTextProperties(label.getTextFrame(), xmlWriter);
		}

		// pos holds the label's chart type code, not a position; the position is tickLabelPos.
		short pos = label.getChartType();
		short tickLabelPos = label.getOptions().getPosition();

		// A position counts only when it is 1 to 9 and the plot area is not 3D; the chart type can
		// narrow it further below.
		int valid = (tickLabelPos != 0 && !is3D && tickLabelPos > -1 && tickLabelPos < 10) ? 1
				: 0;

		// 09 06 03 01
		if (pos == 6)
			valid &= (tickLabelPos == 1 || tickLabelPos == 2
					|| tickLabelPos == 3 || tickLabelPos == 9) ? 1 : 0;
		// 00 04
		if (pos == 0 || pos == 4)
			valid &= (tickLabelPos == 1 || tickLabelPos == 2
					|| tickLabelPos == 3 || tickLabelPos == 4) ? 1 : 0;
		// 01 08 09
		if (pos == 1 || pos == 8 || pos == 9)
			valid &= (tickLabelPos == 5 || tickLabelPos == 6
					|| tickLabelPos == 7 || tickLabelPos == 8) ? 1 : 0;

		// valid guarantees tickLabelPos is 1 to 9, so the index stays within 0 to 8.
		if (valid != 0)
			xmlWriter.emptyElement("c:dLblPos", "val", dLblPosNames[tickLabelPos - 1]);

		// Type 6 allows positions 1, 2, 3, 9; types 0 and 4 allow 1 to 4; types 1, 8, 9 allow 5 to
		// 8; other types keep any of 1 to 9, so a type 6 label at 9 gives bestFit and a type 0
		// label at 5 writes no c:dLblPos.
		if (label.hasText() || label.hasShowFlags()) {
			short flags = label.getOptions().flags;

			// Bits 0x01 to 0x10 show series name, category name, value, percent and bubble size;
			// flags 0x06, for example, write showCatName and showVal.
			if ((flags & 0x01) != 0)
				xmlWriter.emptyElement("c:showSerName", "val", "1");
			if ((flags & 0x02) != 0)
				xmlWriter.emptyElement("c:showCatName", "val", "1");
			if ((flags & 0x04) != 0)
				xmlWriter.emptyElement("c:showVal", "val", "1");
			if ((flags & 0x08) != 0)
				xmlWriter.emptyElement("c:showPercent", "val", "1");
			if ((flags & 0x10) != 0)
				xmlWriter.emptyElement("c:showBubbleSize", "val", "1");

			// The separator is only looked at when the label has text or show flags.
			String separator = label.getOptions().separator;

			if (separator != null) {
				// A separator equal to the default is left out: newline when flags are 10
				// (category name plus percent), comma for any other flags; flags 10 with "; "
				// writes it.
				boolean noSeparator = flags == 10 ? "\n".equals(separator)
						: ",".equals(separator);

				if (!noSeparator)
					xmlWriter.textElement("c:separator", separator);
			}
		}
	}

	/**
	 * The format code is built by the shape's formatter into a buffer, then escaped into the
	 * formatCode attribute.
	 */
	private void writeNumFmt(TextShape shape, XmlWriter xmlWriter) {

		if (shape.hasNoNumberFormat()) // no number format must be written
			return;

		xmlWriter.startElement("c:numFmt");

		NumberFormatter fmtHandler = shape.formatter;
		// Buffer that receives the format code from the formatter.
		ArrayFormula formatBuffer = new ArrayFormula();

		// Without a format source the format id is 0.
		Sheet2 source = shape.getFormatSource();
		int numFmtId = source != null ? source.getInt(0x40000004) : 0; // a format of its own writes its code
		fmtHandler.format(source, numFmtId, formatBuffer);

		formatBuffer.toString();
		// sourceLinked comes from the shape's own flag, not from the format source.
		xmlWriter.attribute("formatCode", XmlEscaper.escape(formatBuffer.toString()));
		xmlWriter.attribute("sourceLinked", shape.sourceLinked ? "1" : "0");

		xmlWriter.endElement();
	}

	/**
	 * Always marks the element deleted.
	 */
	private void writeDelete(XmlWriter xmlWriter) {
		xmlWriter.startElement("c:delete");
		xmlWriter.attribute("val", "1");
		xmlWriter.endElement();
	}

	/**
	 * Writes the delete flag either way, as 1 or 0.
	 */
	private void writeDeleteFlag(XmlWriter xmlWriter, boolean flag) {
		xmlWriter.startElement("c:delete");
		xmlWriter.attribute("val", flag ? "1" : "0");
		xmlWriter.endElement();
	}

	/**
	 * Ids come from axisId, so they match the c:axId values writeAxis writes for the same axis
	 * group.
	 */
	private void writeAxisIds(ChartGroup chart, XmlWriter xmlWriter) {
		AxisGroup axisGroup = chart.getAxisGroup();

		xmlWriter.startElement("c:axId");
		xmlWriter.attribute("val", axisId(axisGroup, 0));
		xmlWriter.endElement();

		xmlWriter.startElement("c:axId");
		xmlWriter.attribute("val", axisId(axisGroup, 1));
		xmlWriter.endElement();

		// Only groups whose own is3D is true write a third, series axis id.
		if (chart.is3D()) {
			xmlWriter.startElement("c:axId");
			xmlWriter.attribute("val", axisId(axisGroup, 2));
			xmlWriter.endElement();
		}
	}

	/**
	 * Ids are the axis objects' hashCode values, so they hold only for this one write.
	 */
	private int axisId(AxisGroup group, int type) {
		switch (type) {
		case 0:
			// The category axis of a non-column group always gets id 1, which writeAxis later
			// marks as deleted.
			return group.isColumn() ? group.getCategoryAxis().hashCode() : 1; // cat
		case 1:
			return group.getValueAxis().hashCode(); // val
		case 2:
			return group.getSeriesAxis().hashCode(); // ser
		default:
			return -1;
		}
	}

	/**
	 * Maps -1 to linear, 0 to poly, 1 to exp, 2 to log, 3 to power, 4 to movingAvg, and anything
	 * else to an empty string.
	 */
	private String trendTypeName(int type) {
		switch (type) {
		case -1:
			return "linear";
		case 0:
			return "poly";
		case 1:
			return "exp";
		case 2:
			return "log";
		case 3:
			return "power";
		case 4:
			return "movingAvg";
		default:
			return "";
		}
	}

	/**
	 * Order: name, type, order or period, forward, backward, intercept, R-squared flag, equation
	 * flag, shape properties.
	 */
	private void writeTrendline(Trendline trendLine, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:trendline");

		// The name is always written, whatever getName returns.
		xmlWriter.textElement("c:name", trendLine.getName());
		short trendType = trendLine.getType();

		xmlWriter.startElement("c:trendlineType");
		xmlWriter.attribute("val", trendTypeName(trendType));
		xmlWriter.endElement();

		// Polynomial lines write their order and moving averages their period; other types write
		// neither.
		switch (trendType) {
		case 0:
			xmlWriter.startElement("c:order");
			xmlWriter.attribute("val", trendLine.getOrder());
			xmlWriter.endElement();
			break;
		case 4:
			xmlWriter.emptyElement("c:period", "val", String.valueOf(trendLine
					.getPeriod()));
			break;
		}
		// Forward and backward are written only when nonzero.
		double forward = trendLine.getForward();
		if (forward != 0)
			xmlWriter.emptyElement("c:forward", "val", String.valueOf(forward));

		double backward = trendLine.getBackward();
		if (backward != 0)
			xmlWriter.emptyElement("c:backward", "val", String.valueOf(backward));

		// An intercept is written only for exp, linear and poly lines, and only when it is not
		// automatic.
		if ((trendType == 1 || trendType == -1 || trendType == 0)
				&& !trendLine.isAutoIntercept()) {
			xmlWriter.emptyElement("c:intercept", "val", String.valueOf(trendLine
					.getIntercept()));
		}

		// Both display flags are always written, as 1 or 0.
		xmlWriter.emptyElement("c:dispRSqr", "val", trendLine.isDisplayRSquared() ? "1" : "0");

		xmlWriter.emptyElement("c:dispEq", "val", trendLine.isDisplayEquation() ? "1" : "0");

		writeShapeProperties(trendLine.getShapeProperties(), xmlWriter);

		xmlWriter.endElement();
	}

	/**
	 * Maps 1 to percentage, 3 to stdDev, and 2 or any other code to fixedVal.
	 */
	private String errValTypeName(int type) {
		switch (type) {
		case 1:
			return "percentage";
		case 2:
			return "fixedVal";
		case 3:
			return "stdDev";
		default:
			return "fixedVal";
		}
	}

	/**
	 * The first bar argument is the plus side and the second the minus side; neither enabled
	 * writes no c:errBars.
	 */
	private void writeErrBars(ErrorBar xBar, ErrorBar yBar, String direction,
			XmlWriter xmlWriter) {
		// Plus and minus enabled gives both, so x bars 0 and 1 both on give errBarType both.
		boolean plus = xBar.isEnabled(), minus = yBar.isEnabled();

		if (plus || minus) {
			xmlWriter.startElement("c:errBars");
			xmlWriter.emptyElement("c:errDir", "val", direction);
			xmlWriter.emptyElement("c:errBarType", "val", plus && minus ? "both"
					: plus ? "plus" : "minus");

			// Value type, end cap, value and shape come from the plus bar when it is enabled,
			// otherwise from the minus bar.
			ErrorBar bar = plus ? xBar : yBar;
			xmlWriter.emptyElement("c:errValType", "val", errValTypeName(bar.getValueType()));

			if (!bar.hasEndCap())
				xmlWriter.emptyElement("c:noEndCap", "val", "1");

			xmlWriter.emptyElement("c:val", "val", String.valueOf(bar.getValue()));

			if (plus)
				writeShapeProperties(xBar.getShapeProperties(), xmlWriter);
			else
				writeShapeProperties(yBar.getShapeProperties(), xmlWriter);

			xmlWriter.endElement();
		}
	}

	/**
	 * A literal array takes precedence; without one the context reference is used, and with
	 * neither the element is not written at all.
	 */
	private void writeDimension(Series series, String type, int valSource,
			String default_, XmlWriter xmlWriter) {
		int serIdx = series.getIndex();
		// if data already written as literal value
		if (writeLiteral(series, type, serIdx, valSource, default_,
				xmlWriter))
			return;

		String cellRef;
		{
			int edge = valSource;

			// valSource is the dimension index: 1 values, 2 categories, 3 bubble sizes.
			cellRef = ((SeriesContext) dataSource).getSeries(serIdx).getDimension(edge).getReference(true);

			// A null reference writes no element, not even an empty one.
			if (cellRef == null) {
				return;
			}
		}

		xmlWriter.startElement(type);
		// Multi-level references become c:multiLvlStrRef; otherwise the type text gives c:strRef
		// and any other type c:numRef.
		if (((SeriesContext) dataSource).isMultiLevel(serIdx, valSource))
			writeMultiLevelRef(cellRef, xmlWriter);
		else {
			// default_ must not be null, since equalsIgnoreCase is called on it.
			if (default_.equalsIgnoreCase("text"))
				writeStrRef(cellRef, xmlWriter);
			else
				writeNumRef(cellRef, xmlWriter);
		}
		xmlWriter.endElement();

	}

	/**
	 * Only the escaped formula is written, with no cache.
	 */
	private void writeMultiLevelRef(String name, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:multiLvlStrRef");
		xmlWriter.textElement("c:f", XmlEscaper.escape(name));
		xmlWriter.endElement();
	}

	/**
	 * The number cache is written empty, with no points or count.
	 */
	private void writeNumRef(String cellRef, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:numRef");
		xmlWriter.textElement("c:f", XmlEscaper.escape(cellRef));
		xmlWriter.startElement("c:numCache");
		xmlWriter.endElement(); // c:numCache
		xmlWriter.endElement(); // c:numRef
	}

	/**
	 * Returns true once a literal is written, so writeDimension writes no reference for the same
	 * dimension.
	 */
	private boolean writeLiteral(Series series, String type,
			int serIdx, int valSource, String default_,
			XmlWriter xmlWriter) {
		// Only the first row of the literal array is read.
		LiteralArray array = ((SeriesContext) dataSource).getLiteral(serIdx, valSource);

		if (array != null) {
			xmlWriter.startElement(type);
			// Type numeric gives c:numLit; every other type gives c:strLit.
			boolean numbers = default_.equalsIgnoreCase("numeric");
			xmlWriter.startElement(numbers ? "c:numLit" : "c:strLit");

			// ptCount is always the array count, even when the row holds fewer values.
			int count = array.getCount();

			// Write the point count (number of lit values)
			xmlWriter.emptyElement("c:ptCount", "val", String.valueOf(count));

			// Write the actual values
			for (int i = 0; i < count; i++) {
				// Indexes past the row length are skipped: count 3 with a row of 2 writes ptCount
				// 3 and points 0 and 1.
				if (i >= array.values[0].length)
					continue;

				xmlWriter.startElement("c:pt");
				xmlWriter.attribute("idx", i);
				xmlWriter.startElement("c:v");
				CellValue cell = array.values[0][i];
				if (numbers) {
					xmlWriter.text(
							String.valueOf(cell.getNumber()));
				} else {
					// Only type text writes formatted text, using the context's format context;
					// any other non-numeric type leaves c:v empty.
					if (default_.equalsIgnoreCase("text")) {
						ArrayFormula formulaBuffer = new ArrayFormula();
						cell.formatTo(formulaBuffer, (((SeriesContext) dataSource).getFormatContext()));
						xmlWriter.text(
								XmlEscaper.escape(formulaBuffer.toString()));
					}
				}
				xmlWriter.endElement();
				xmlWriter.endElement();
			}
			xmlWriter.endElement();
			xmlWriter.endElement();
			// Both the literal element and the dimension element are closed before returning.
			return true;
		}

		return false;
	}

	/**
	 * Maps 0 to b, 1 to tr, 2 to t, 3 to r, 4 to l; other codes give null.
	 */
	private String legendPosName(int value) {
		switch (value) {
		case 0:
			return "b";
		case 1:
			return "tr";
		case 2:
			return "t";
		case 3:
			return "r";
		case 4:
			return "l";
		default:
			return null;
		}
	}

	/**
	 * A hidden legend writes nothing; otherwise the order is position, entries, layout, overlay,
	 * shape and text properties.
	 */
	private void writeLegend(Legend legend, XmlWriter xmlWriter) {
		if (legend.isVisible()) {
			xmlWriter.startElement("c:legend");
			xmlWriter.startElement("c:legendPos");

			xmlWriter.attribute("val", legendPosName(legend.getPosition()));

			xmlWriter.endElement();

			// Entries are passed with their position in the legend, used as the idx.
			int count = legend.getEntryCount();

			for (int i = 0; i < count; i++) {
				writeLegendEntry(legend.getEntry(i), i,
						xmlWriter);
			}

			writeLayout(legend, xmlWriter);

			if (legend.overlay != null) {
				xmlWriter.startElement("c:overlay");
				xmlWriter.attribute("val", legend.overlay.booleanValue());
				xmlWriter.endElement();
			}

			writeObjectShapeProps(legend, xmlWriter);
			writeTextProperties(legend, xmlWriter);

			xmlWriter.endElement();
		}
	}

	/**
	 * Writes a c:legendEntry only for hidden entries or ones with their own text format; shown
	 * entries without one are skipped.
	 */
	private void writeLegendEntry(LegendEntry leg, int current,
			XmlWriter xmlWriter) {
		if (leg.isShown() && !leg.hasTextFormat())
			return;
		xmlWriter.startElement("c:legendEntry");
		xmlWriter.startElement("c:idx");
		xmlWriter.attribute("val", current);
		xmlWriter.endElement();
		// Hidden entries get c:delete, and a text format adds its text properties.
		if (!leg.isShown())
			writeDelete(xmlWriter);

		if (leg.hasTextFormat())
			writeTextProperties(leg.getTextFrame(), xmlWriter);

		xmlWriter.endElement();
	}

	/**
	 * Wraps the range's fill and line options in a ShapeProperties, with null as its first
	 * argument, before writing.
	 */
	private void writeRangeShapeProps(ShapeFormat range,
			XmlWriter xmlWriter) {
		ShapePropertySource referenceSeries = new ShapeProperties(
				null, range.getFillOptions(), range.getLineOptions());
		writeShapeProperties(referenceSeries, xmlWriter);
	}

	/**
	 * Same wrapping as writeRangeShapeProps, from the text shape's fill and line options.
	 */
	private void writeObjectShapeProps(TextShape parent,
			XmlWriter xmlWriter) {
		ShapePropertySource referenceSeries = new ShapeProperties(
				null, parent.getFillOptions(), parent.getLineOptions());
		writeShapeProperties(referenceSeries, xmlWriter);
	}

	/**
	 * c:spPr is written only when there is a non-empty fill or a non-default line; an empty fill
	 * with a dashed line gives c:spPr holding only a:ln.
	 */
	private void writeShapeProperties(ShapePropertySource propertySource, XmlWriter xmlWriter) {
		boolean haveFill = propertySource.hasFill()
				&& !(propertySource.getFill().isEmpty());
		boolean haveLine = propertySource.hasLine()
				&& !(propertySource.getLine().isDefault());
		if (!haveFill && !haveLine)
			return;

		xmlWriter.startElement("c:spPr");

		// Once c:spPr is open, any present line is written, a default one included, which
		// writeLine turns into an explicit black solid line.
		if (propertySource.hasFill()) {
			writeFill(propertySource.getFill(), xmlWriter);
		}
		if (propertySource.hasLine()) {
			LineStyle line = propertySource.getLine();
			writeLine(line, xmlWriter);
		}

		// The shadow comes last, after fill and line.
		writeShadow(propertySource, xmlWriter);

		xmlWriter.endElement(); // c:spPr
	}

	/**
	 * Writes nothing without a shadow; otherwise one outer shadow with fixed distance, direction,
	 * alignment and a black colour.
	 */
	private void writeShadow(ShapePropertySource lov, XmlWriter xmlWriter) {
		if (!lov.hasShadow())
			return;
		xmlWriter.startElement("a:effectLst");
		xmlWriter.startElement("a:outerShdw");
		xmlWriter.attribute("dist", "35921");
		xmlWriter.attribute("dir", "2700000");
		xmlWriter.attribute("algn", "br");
		xmlWriter.emptyElement("a:srgbClr", "val", "000000");
		xmlWriter.endElement(); // a:outerShdw
		xmlWriter.endElement(); // a:effectLst
	}

	/**
	 * Checks run solid, pattern, preset, no-fill, and the first match wins; an empty fill writes
	 * nothing.
	 */
	private void writeFill(Fill fill,
			XmlWriter xmlWriter) {
		if (fill.isEmpty())
			return;
		if (fill.isSolid())
			writeFillColor(fill, xmlWriter);
		else if (fill.isPattern())
			writePatternFill(fill, xmlWriter);
		else if (fill.isPreset()) {
			// A preset fill with a null preset writes nothing.
			FillPreset type = fill.getPreset();
			if (type != null) {
				new FillPresetWriter().write(xmlWriter, type);
			}
		} else if (fill.isNoFill()) {
			writeNoFill(xmlWriter);
		}
	}

	private void writeNoFill(XmlWriter xmlWriter) {
		xmlWriter.startElement("a:noFill");
		xmlWriter.endElement();
	}

	/**
	 * A stored colour fragment is written as is and skips the opacity handling.
	 */
	protected void writeFillColor(Fill fillColor,
			XmlWriter xmlWriter) {
		String colorXml = fillColor.getXml();
		if (colorXml != null) {
			xmlWriter.writeFragment(colorXml, true);
			return;
		}

		// Transparency is 1 minus opacity; only exactly 0 writes a plain solid fill, so opacity
		// 0.5 goes to the alpha form with alpha 50000.
		double transparency = 1 - fillColor.getOpacity();
		if (transparency == 0.0)
			writeSolidFill(fillColor.getForeColor(), xmlWriter);
		else
			writeSolidFillAlpha(fillColor.getForeColor(), transparency,
					xmlWriter);
	}

	/**
	 * Both branches pass through toHexColor, so an RGB value is still looked up in the palette.
	 */
	protected void writeSolidFillColor(ColorRecord xref,
			XmlWriter xmlWriter) {
		xmlWriter.startElement("a:solidFill");
		xmlWriter.startElement("a:srgbClr");
		if (xref.isIndexed())
			xmlWriter.attribute("val", toHexColor(xref.getIndex()));
		else {
			xmlWriter.attribute("val", toHexColor(xref.getRgb()));
		}

		xmlWriter.endElement();
		xmlWriter.endElement();
	}

	/**
	 * The colour int is turned into hex by the palette in toHexColor.
	 */
	protected void writeSolidFill(int foreColor, XmlWriter xmlWriter) {
		xmlWriter.startElement("a:solidFill");
		xmlWriter.startElement("a:srgbClr");
		xmlWriter.attribute("val", toHexColor(foreColor));
		xmlWriter.endElement();
		xmlWriter.endElement();
	}

	protected void writeSolidFillAlpha(int color, double transparency,
			XmlWriter xmlWriter) {
		// Scales the opacity by 100000 and truncates toward zero. Opacity 0.75 gives transparency
		// 0.25, which is written as alpha 75000.
		int alpha = (int) ((1 - transparency) * 100000);

		xmlWriter.startElement("a:solidFill");
		xmlWriter.startElement("a:srgbClr");
		xmlWriter.attribute("val", toHexColor(color));
		xmlWriter.startElement("a:alpha");
		xmlWriter.attribute("val", alpha);
		xmlWriter.endElement();
		xmlWriter.endElement();
		xmlWriter.endElement();
	}

	/**
	 * Wraps an a:srgbClr in the named element, as a:fgClr and a:bgClr use it.
	 */
	private void writeColorElement(String name, int rgb565,
			XmlWriter xmlWriter) {
		xmlWriter.startElement(name);
		xmlWriter.startElement("a:srgbClr");
		xmlWriter.attribute("val", toHexColor(rgb565));
		xmlWriter.endElement();
		xmlWriter.endElement();
	}

	/**
	 * A chart part's color as the int the palette reads (toHexColor): its slot when it is a
	 * palette index, else its RGB value, marked (high bits set) so that no small RGB value is
	 * taken for a slot; black for none.
	 */
	private static int paletteValue(ColorRef color) {
		if (color == null)
			return 0xFF000000;
		return color.isIndexed() ? color.getIndex() : color.getColor() | 0xFF000000;
	}

	/**
	 * The ColorRef overloads turn the colour into a palette value first, then use the int
	 * versions.
	 */
	protected void writeSolidFill(ColorRef foreColor, XmlWriter xmlWriter) {
		writeSolidFill(paletteValue(foreColor), xmlWriter);
	}

	protected void writeSolidFillAlpha(ColorRef color, double transparency, XmlWriter xmlWriter) {
		writeSolidFillAlpha(paletteValue(color), transparency, xmlWriter);
	}

	private void writeColorElement(String name, ColorRef color, XmlWriter xmlWriter) {
		writeColorElement(name, paletteValue(color), xmlWriter);
	}

	/**
	 * The palette's answer keeps only its low 24 bits: a palette RGB of 0xFF336699 gives the hex
	 * digits 336699.
	 */
	private String toHexColor(int rgb565) {
		int rgb = chartModel.getPalette().getRgb(rgb565) & 0xffffff;

		ArrayFormula buffer = new ArrayFormula();
		// Six digits are always written, so small values keep their leading zeros.
		buffer.appendHex(rgb, 6);
		return buffer.toString();
	}

	/**
	 * Preset name, then foreground, then background colour.
	 */
	private void writePatternFill(Fill fillColor,
			XmlWriter xmlWriter) {

		xmlWriter.startElement("a:pattFill");
		xmlWriter.attribute("prst", patternName(fillColor.getPattern()));

		writeColorElement("a:fgClr", fillColor.getForeColor(), xmlWriter);
		writeColorElement("a:bgClr", fillColor.getBackColor(), xmlWriter);

		xmlWriter.endElement();
	}

	/**
	 * Maps pattern codes 0 to 47 to preset names; any other code gives null.
	 */
	private String patternName(int value) {
		switch (value) {
		case 0:
			return "pct5";
		case 1:
			return "pct50";
		case 2:
			return "ltDnDiag";
		case 3:
			return "vert";
		case 4:
			return "dashDnDiag";
		case 5:
			return "zigZag";
		case 6:
			return "divot";
		case 7:
			return "smGrid";
		case 8:
			return "pct10";
		case 9:
			return "pct60";
		case 10:
			return "ltUpDiag";
		case 11:
			return "horz";
		case 12:
			return "dashUpDiag";
		case 13:
			return "wave";
		case 14:
			return "dotGrid";
		case 15:
			return "lgGrid";
		case 16:
			return "pct20";
		case 17:
			return "pct70";
		case 18:
			return "dkDnDiag";
		case 19:
			return "narVert";
		case 20:
			return "dashHorz";
		case 21:
			return "diagBrick";
		case 22:
			return "dotDmnd";
		case 23:
			return "smCheck";
		case 24:
			return "pct25";
		case 25:
			return "pct75";
		case 26:
			return "dkUpDiag";
		case 27:
			return "narHorz";
		case 28:
			return "dashVert";
		case 29:
			return "horzBrick";
		case 30:
			return "shingle";
		case 31:
			return "lgCheck";
		case 32:
			return "pct30";
		case 33:
			return "pct80";
		case 34:
			return "wdDnDiag";
		case 35:
			return "dkVert";
		case 36:
			return "smConfetti";
		case 37:
			return "weave";
		case 38:
			return "trellis";
		case 39:
			return "openDmnd";
		case 40:
			return "pct40";
		case 41:
			return "pct90";
		case 42:
			return "wdUpDiag";
		case 43:
			return "dkHorz";
		case 44:
			return "lgConfetti";
		case 45:
			return "plaid";
		case 46:
			return "sphere";
		case 47:
			return "solidDmnd";

		}
		return null;
	}

	/**
	 * A default line is written as an explicit solid black line of width 9525, ignoring its own
	 * settings.
	 */
	private void writeLine(LineStyle line, XmlWriter xmlWriter) {

		if (line.isDefault()) {

			xmlWriter.startElement("a:ln");
			xmlWriter.attribute("w", 9525);

			xmlWriter.startElement("a:solidFill");
			xmlWriter.startElement("a:srgbClr");
			xmlWriter.attribute("val", "000000");
			xmlWriter.endElement();
			xmlWriter.endElement();

			xmlWriter.startElement("a:prstDash");
			xmlWriter.attribute("val", "solid");
			xmlWriter.endElement();
			xmlWriter.endElement();
			return;
		}

		xmlWriter.startElement("a:ln");

		// Width 0 writes no width attribute.
		int width = line.getWidth();

		if (width != 0)
			xmlWriter.attribute("w", line.getWidth());

		// An automatic line gets the window-text system colour only when its width is 0; otherwise
		// it has no fill element at all.
		if (line.isAutomatic()) {
			if (width == 0) {
				xmlWriter.startElement("a:solidFill");
				xmlWriter.startElement("a:sysClr");
				xmlWriter.attribute("val", "windowText");
				xmlWriter.attribute("lastClr", "000000");
				xmlWriter.endElement();
				xmlWriter.endElement();
			}
		} else if (line.isNone()) {
			// A none line becomes a:noFill inside a:ln.
			writeNoFill(xmlWriter);
		} else {
			if (!line.isDefault()) {
				writeSolidFill(line.getFill().getForeColor(), xmlWriter);
			}

			// Dash style 1 is solid and is left out; code 4, for example, writes dash.
			short dash = (short) line.getDashStyle();
			if (dash != 1) {
				xmlWriter.startElement("a:prstDash");
				xmlWriter.attribute("val", dashName(dash));
				xmlWriter.endElement();
			}
		}
		xmlWriter.endElement();
	}

	/**
	 * Maps codes 1 to 9 to dash names; others give null.
	 */
	private String dashName(int value) {
		switch (value) {
		case 1:
			return "solid";
		case 2:
			return "dot";
		case 3:
			return "sysDash";
		case 4:
			return "dash";
		case 5:
			return "dashDot";
		case 6:
			return "lgDash";
		case 7:
			return "lgDashDot";
		case 8:
			return "lgDashDotDot";
		case 9:
			return "sysDashDotDot";
		}
		return null;
	}

	// Write the collection of axises
	static int CAT_AXIS_INDEX = 0, VAL_AXIS_INDEX = 1, SER_AXIS_INDEX = 2;

	/**
	 * Column groups write category, value and, if present, series axis; other groups write value
	 * then category and no series axis.
	 */
	private void writeAxes(AxisGroup axisGroup, XmlWriter xmlWriter) {

		try {
			if (axisGroup.isColumn()) {
				writeAxis(axisGroup, CAT_AXIS_INDEX, VAL_AXIS_INDEX,
						xmlWriter);
				writeAxis(axisGroup, VAL_AXIS_INDEX, CAT_AXIS_INDEX,
						xmlWriter);
				if (axisGroup.hasSeriesAxis())
					writeAxis(axisGroup, SER_AXIS_INDEX, VAL_AXIS_INDEX,
							xmlWriter);
			} else {
				// The second argument is the axis written and the third the one it crosses.
				writeAxis(axisGroup, VAL_AXIS_INDEX, CAT_AXIS_INDEX,
						xmlWriter);
				writeAxis(axisGroup, CAT_AXIS_INDEX, VAL_AXIS_INDEX,
						xmlWriter);
			}
		} catch (BookException bex) {
			// writeAxis ends an axis whose lookup throws a BookException early and still closes its
			// element, so the other axes of the group are written; one thrown here is printed.
			bex.printStackTrace();
		}
	}

	/**
	 * Picks the written axis and the crossing axis; a series axis crosses the value axis, and any
	 * other crossing type is the category axis.
	 */
	private void writeAxis(AxisGroup axisGroup, int type,
			int crossesType, XmlWriter xmlWriter)
			throws BookException {
		// Crossing types other than the value index all resolve to the category axis.
		Axis axis = type == VAL_AXIS_INDEX ? axisGroup.getValueAxis() : type == SER_AXIS_INDEX ? axisGroup.getSeriesAxis() : axisGroup.getCategoryAxis(), crossesAxis = crossesType == VAL_AXIS_INDEX ? axisGroup.getValueAxis() : axisGroup.getCategoryAxis();

		Object userEffects = null;
		AxisScale scale = axis.getScale();

		// Work out what we're doing
		String axisTag = null;
		// The element name comes from the axis's scale type, not from the requested index: 2 date,
		// 1 value, 3 series, anything else category.
		short cType = axis.getScale().getType();
		switch (cType) {
		case 2:
			axisTag = "c:dateAx";
			break;
		case 1:
			axisTag = "c:valAx";
			break;
		case 3:
			axisTag = "c:serAx";
			break;
		case 0:
		default:
			axisTag = "c:catAx";
			break;
		}

		// Tag
		xmlWriter.startElement(axisTag);
		// Element order: id, scaling, delete, position, gridlines, title, number format, tick
		// marks, tick labels, shape and text properties, crossing, then scale-specific settings.
		try {

		// Basic header info
		int axId = axisId(axisGroup, type);
		xmlWriter.emptyElement("c:axId", "val", String.valueOf(axId));

		xmlWriter.startElement("c:scaling");
		// Scaling varies by type
		switch (cType) {
		// Value and date scales write their own scaling; series and category scales write only the
		// orientation.
		case 1:
			writeValueScaling(axis.getValueScale(), xmlWriter);
			break;
		case 2:
			writeDateScaling(axis.getDateScale(), xmlWriter);
			break;
		case 3:
		case 0:
			writeOrientation(scale, xmlWriter);
			break;
		}
		xmlWriter.endElement();
		// Axis id 1 and hidden axes are written as deleted
		boolean deFlag;
		// axisId returns 1 for a category axis of a non-column group, so that axis is always
		// deleted whatever its visibility.
		if (axId == 1)
			deFlag = true;
		else
			deFlag = !axis.isVisible();
		writeDeleteFlag(xmlWriter, deFlag);

		// Always given
		xmlWriter.emptyElement("c:axPos", "val", axisPosition(axisGroup, type));

		// Gridlines
		writeWrappedElement("c:majorGridlines", axis.getMajorGridlines(), xmlWriter);
		writeWrappedElement("c:minorGridlines", axis.getMinorGridlines(), xmlWriter);

		// See if we can get an axis title
		String axisTitleText = null;
		// Axis titles come only from a SeriesContext, asked with 0 for column groups and 1
		// otherwise.
		if (dataSource instanceof SeriesContext) {
			axisTitleText = ((SeriesContext) dataSource).getAxisTitle((short) type,
					axisGroup.isColumn() ? 0 : 1);
		}

		// Non-category scales always get a title, category scales only in column groups.
		if (cType != 0 || axisGroup.isColumn())
			writeTitle(axis.getTitle(), xmlWriter, axisTitleText);

		// Specific number format type
		writeNumFmt(axis.getTextFrame(), xmlWriter);

		// And the rest of the standard options
		if (!axis.getMajorTick().isDefault())
			xmlWriter.emptyElement("c:majorTickMark", "val",
					tickMarkName(axis.getMajorTick().getMarkType()));

		// Tick marks are written only when not default; the tick-label position is always written.
		if (!axis.getMinorTick().isDefault())
			xmlWriter.emptyElement("c:minorTickMark", "val",
					tickMarkName(axis.getMinorTick().getMarkType()));

		xmlWriter.emptyElement("c:tickLblPos", "val", tickLabelPosName(axis
				.getMajorTick().getLabelPosition()));

		// Shape and text properties come after the tick settings.
		writeShapeProperties(axis.getShapeProperties(), xmlWriter);

		writeTextProperties(axis.getTextFrame(), xmlWriter);

		// c:crossAx
		xmlWriter.emptyElement("c:crossAx", "val", String.valueOf(axisId(
				axisGroup, crossesType)));

		// The crossing is taken from the crossing axis's scale, not from the axis being written.
		writeCrossing(crossesAxis, axisGroup.isColumn(), xmlWriter);

		// Value axes write units only when not automatic, then display units: -1 custom, 1 to 9
		// built-in (2 gives thousands), 0 none.
		if (cType == 1) {
			// Get the value scale settings
			ValueScale scaleOptions = axis.getValueScale();
			// Write the option tags
			if (!scaleOptions.isAutoMajorUnit())
				xmlWriter.emptyElement("c:majorUnit", "val", String
						.valueOf(scaleOptions.getMajorUnit()));
			if (!scaleOptions.isAutoMinorUnit())
				xmlWriter.emptyElement("c:minorUnit", "val", String
						.valueOf(scaleOptions.getMinorUnit()));
			// A display unit of 0 writes no c:dispUnits.
			if (scaleOptions.displayUnit != 0) {
				if (scaleOptions.displayUnit == -1) {
					// Handling the custom value of dispUnits
					xmlWriter.startElement("c:dispUnits");
					xmlWriter.emptyElement("c:custUnit", "val", String
							.valueOf(scaleOptions.customUnit));
					xmlWriter.endElement();
				} else {
					String builtinName = builtInUnitName(scaleOptions.displayUnit);
					xmlWriter.startElement("c:dispUnits");
					xmlWriter.emptyElement("c:builtInUnit", "val", builtinName);
					xmlWriter.endElement();
				}
			}
		} else {
			// Tri-state: set values write 1 or 0, and null writes 1 except on series axes.
			Boolean auto = axis.getAuto();
			if (auto != null)
				xmlWriter.emptyElement("c:auto", "val", auto.booleanValue() ? "1"
						: "0");
			else if (cType != 3) {
				xmlWriter.emptyElement("c:auto", "val", "1");
			}
			Boolean noMultiLevel = axis.getNoMultiLevelLabel();

			// Write labelAlignment for some axises
			if (cType == 0) {
				CategoryScale catScale = axis.getCategoryScale();

				// Label offset -1 is left out.
				int labelOffset = catScale.getLabelOffset();
				if (labelOffset != -1)
					xmlWriter.emptyElement("c:lblOffset", "val", String
							.valueOf(labelOffset));
			}

			if (cType == 2) {
				DateScale dateScale = axis.getDateScale();

				int labelOffset = dateScale.getLabelOffset();
				if (labelOffset != -1)
					xmlWriter.emptyElement("c:lblOffset", "val", String
							.valueOf(labelOffset));

				// Each date unit is written only when not automatic, each with its time unit name.
				if (!dateScale.isAutoBaseUnit())
					xmlWriter.emptyElement("c:baseTimeUnit", "val",
							timeUnitName(dateScale.getBaseUnit()));

				if (!dateScale.isAutoMajorUnit()) {
					xmlWriter.emptyElement("c:majorUnit", "val", String
							.valueOf(dateScale.getMajorUnit()));
					xmlWriter.emptyElement("c:majorTimeUnit", "val",
							timeUnitName(dateScale.getMajorTimeUnit()));
				}

				if (!dateScale.isAutoMinorUnit()) {
					xmlWriter.emptyElement("c:minorUnit", "val", String
							.valueOf(dateScale.getMinorUnit()));
					xmlWriter.emptyElement("c:minorTimeUnit", "val",
							timeUnitName(dateScale.getMinorTimeUnit()));
				}
			}

			// Finish with various possible noMultiLvlLbl elements
			if ((noMultiLevel == null || !noMultiLevel.booleanValue())
					&& (cType == 0 || cType == 3)) {
				// Skips are written for category and series axes unless noMultiLevel is true;
				// c:noMultiLvlLbl only when set, so true writes none of the three.
				CategoryScale catScale = axis.getCategoryScale();
				xmlWriter.emptyElement("c:tickLblSkip", "val", String
						.valueOf(catScale.getTickLabelSkip()));
				xmlWriter.emptyElement("c:tickMarkSkip", "val", String
						.valueOf(catScale.getTickMarkSkip()));
				if (noMultiLevel != null) {
					xmlWriter.emptyElement("c:noMultiLvlLbl", "val",
							noMultiLevel.booleanValue() ? "1" : "0");
				}
			}
		}
		} catch (BookException bex) {
			// A failed lookup ends this axis early; it is printed and the element is still closed.
			bex.printStackTrace();
		}

		// Closed after the catch, so a failed lookup still leaves the axis element balanced.
		xmlWriter.endElement();
	}

	/**
	 * Maps codes 1 to 9 to built-in unit names; others give null.
	 */
	private String builtInUnitName(int value) {
		switch (value) {
		case 1:
			return "hundreds";
		case 2:
			return "thousands";
		case 3:
			return "tenThousands";
		case 4:
			return "hundredThousands";
		case 5:
			return "millions";
		case 6:
			return "tenMillions";
		case 7:
			return "hundredMillions";
		case 8:
			return "billions";
		case 9:
			return "trillions";
		}
		return null;
	}

	/**
	 * Codes 0 to 4 map to days, 5 and 6 to months, 7 to years; others give null.
	 */
	private String timeUnitName(int value) {
		switch (value) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return "days";
		case 5:
		case 6:
			return "months";
		case 7:
			return "years";
		}
		return null;
	}

	/**
	 * Reversed scales write maxMin, all others minMax.
	 */
	private void writeOrientation(AxisScale scale,
			XmlWriter xmlWriter) {
		xmlWriter.emptyElement("c:orientation", "val", scale.isReversed() ? "maxMin"
				: "minMax");
	}

	/**
	 * Order: log base, orientation, max, min; the log base is always 10, and a failing lookup
	 * leaves whatever was written so far.
	 */
	private void writeValueScaling(ValueScale scale,
			XmlWriter xmlWriter) {
		try {
			if (scale.isLogarithmic())
				xmlWriter.emptyElement("c:logBase", "val", "10");

			writeOrientation(scale, xmlWriter);

			if (!scale.isAutoMax())
				xmlWriter.emptyElement("c:max", "val", String
						.valueOf(scale.getMax()));
			if (!scale.isAutoMin())
				xmlWriter.emptyElement("c:min", "val", String
						.valueOf(scale.getMin()));
		} catch (BookException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as value scaling, without a log base.
	 */
	private void writeDateScaling(DateScale scale, XmlWriter xmlWriter) {
		try {
			writeOrientation(scale, xmlWriter);

			if (!scale.isAutoMax())
				xmlWriter.emptyElement("c:max", "val", String
						.valueOf(scale.getMax()));
			if (!scale.isAutoMin())
				xmlWriter.emptyElement("c:min", "val", String
						.valueOf(scale.getMin()));

		} catch (BookException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps 0 to none, 1 to low, 2 to high, 3 to nextTo; others give null.
	 */
	private String tickLabelPosName(int value) {
		switch (value) {
		case 0:
			return "none";
		case 1:
			return "low";
		case 2:
			return "high";
		case 3:
			return "nextTo";
		}
		return null;
	}

	/**
	 * Maps 0 to cross, 1 to in, 2 to none, 3 to out; others give null.
	 */
	private String tickMarkName(int value) {
		switch (value) {
		case 0:
			return "cross";
		case 1:
			return "in";
		case 2:
			return "none";
		case 3:
			return "out";
		}
		return null;
	}

	/**
	 * Value axes: vertical in a column group gives l, vertical otherwise r, horizontal in a column
	 * group b, horizontal otherwise t.
	 */
	private String axisPosition(AxisGroup axisGroup, int type) {
		if (type == VAL_AXIS_INDEX) {
			boolean column = axisGroup.isColumn();
			return axisGroup.getValueAxis().isVertical() ? column ? "l" : "r"
					: column ? "b" : "t";
		} else {
			// Category and series axes both take their position from the category axis alone.
			return axisGroup.getCategoryAxis().isVertical() ? "l" : "b";
		}
	}

	/**
	 * Category axes of non-column groups always cross at max; otherwise autoZero, then a named
	 * crossing, then a numeric c:crossesAt.
	 */
	private void writeCrossing(Axis crossesAx, boolean column,
			XmlWriter xmlWriter) throws BookException {
		AxisScale scale = crossesAx.getScale();

		String crossesText = crossesName(scale);
		// getAxisType is compared with the category index, the same numbering writeAxes uses.
		if (crossesAx.getAxisType() == CAT_AXIS_INDEX && !column) {
			xmlWriter.emptyElement("c:crosses", "val", "max");
		} else if (scale.crossAuto) {
			xmlWriter.emptyElement("c:crosses", "val", "autoZero");
		} else if (crossesText != null) {
			xmlWriter.emptyElement("c:crosses", "val", crossesText);
		} else {
			xmlWriter.emptyElement("c:crossesAt", "val", String.valueOf(scale.getCrossValue()));
		}

		// c:crossBetween is written only when the crossing axis has a category scale.
		if (scale.getType() == 0) {
			xmlWriter.emptyElement("c:crossBetween",
							"val",
							crossesAx.getCrossing().isBetween() ? "between" : "midCat");
		}
	}

	/**
	 * Checks in order max, min, auto; with none set it returns null and writeCrossing writes the
	 * cross value.
	 */
	private String crossesName(AxisScale scale) {
		if (scale.crossesAtMax())
			return "max";
		if (scale.crossMin)
			return "min";
		if (scale.crossAuto)
			return "autoZero";
		return null;
	}

	/**
	 * A linked ChartTitle with a caption writes the escaped caption as a c:strRef formula;
	 * anything else writes rich text.
	 */
	private void writeTitleText(TextShape title, XmlWriter xmlWriter,
			String caption) {

		// Data labels pass a null caption, so they always get rich text.
		if (title instanceof ChartTitle && ((ChartTitle) title).isLinked()
				&& caption != null) {
			xmlWriter.startElement("c:tx");
			xmlWriter.startElement("c:strRef");
			// c:f -> the location of the associated text or cell
			xmlWriter.startElement("c:f");
			xmlWriter.text(XmlEscaper.escape(caption));
			xmlWriter.endElement(); // c:f
			xmlWriter.endElement(); // c:strRef
			xmlWriter.endElement(); // c:tx
		} else {
			// The rich body is written by TextBodyWriter.
			xmlWriter.startElement("c:tx");
			xmlWriter.startElement("c:rich");

			writeTextBody(title, xmlWriter);
			xmlWriter.endElement(); // c:rich
			xmlWriter.endElement(); // c:tx
		}
	}

	/**
	 * Like the bar grouping, but without clustered: unstacked groups are standard.
	 */
	private void writeGrouping(ChartGroup chart, XmlWriter xmlWriter) {
		String grouping;
		if (chart.isStacked()) {
			if (chart.isPercentStacked())
				grouping = "percentStacked";
			else
				grouping = "stacked";
		} else
			grouping = "standard";

		xmlWriter.emptyElement("c:grouping", "val", grouping);
	}

	/**
	 * Defaults are left out: rotX 15, hPercent 100, rotY 20.
	 */
	private void writeView3D(View3D view3D, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:view3D");
		boolean rAng = view3D.isRightAngleAxes();
		int rX = view3D.getRotationX();
		if (rX != 15)
			xmlWriter.emptyElement("c:rotX", "val", String.valueOf(rX));
		int h = view3D.getHeightPercent();
		if (h != 100)
			xmlWriter.emptyElement("c:hPercent", "val", String.valueOf(h));
		int rY = view3D.getRotationY();
		if (rY != 20)
			xmlWriter.emptyElement("c:rotY", "val", String.valueOf(rY));
		int d = view3D.getDepthPercent();
		// Depth is written when the axes are not at right angles or the depth is not 100: right
		// angles, depth 100, rotX 15, rotY 30 write only rotY 30 and rAngAx.
		if (!rAng || d != 100)
			xmlWriter.emptyElement("c:depthPercent", "val", String.valueOf(d));
		// Right-angle axes write rAngAx 1; others write their perspective instead.
		if (rAng)
			xmlWriter.emptyElement("c:rAngAx", "val", "1");
		else
			xmlWriter.emptyElement("c:perspective", "val", String.valueOf(view3D.getPerspective()));
		xmlWriter.endElement();
	}

	/**
	 * Writes nothing for 3D groups or groups without up-down bars.
	 */
	private void writeUpDownBars(ChartGroup chart, XmlWriter xmlWriter) {
		if (chart.is3D() || !chart.hasUpDownBars())
			return;

		xmlWriter.startElement("c:upDownBars");

		// The gap width is fixed at 150, whatever the group holds.
		xmlWriter.emptyElement("c:gapWidth", "val", "150");

		writeUpBars(chart, xmlWriter);
		writeDownBars(chart, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Throws AssertionError when the group has no up-down bars; writeUpDownBars checks this first.
	 */
	private void writeUpBars(ChartGroup chart, XmlWriter xmlWriter) {
		if (!chart.hasUpDownBars())
			throw new AssertionError();
		xmlWriter.startElement("c:upBars");
		writeShapeProperties(chart.getUpBars(), xmlWriter);
		xmlWriter.endElement();
	}

	private void writeDownBars(ChartGroup chart, XmlWriter xmlWriter) {
		if (!chart.hasUpDownBars())
			throw new AssertionError();
		xmlWriter.startElement("c:downBars");
		writeShapeProperties(chart.getDownBars(), xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * Text properties are skipped only when the owner's type is 0, the text is default and no text
	 * properties are stored.
	 */
	private void writeTextProperties(TextShape shape, XmlWriter xmlWriter) {
		boolean wait = shape.getOwner().getType() == 0
				&& shape.isDefaultText();

		if (shape.getTextProperties() == null && wait)
			return;
		xmlWriter.startElement("c:txPr");
		writeTextBody(shape, xmlWriter);
		xmlWriter.endElement();
	}

	/**
	 * A new TextBodyWriter is created on each call, given the workbook and this writer.
	 */
	private void writeTextBody(TextShape shape, XmlWriter xmlWriter) {
		new TextBodyWriter(workbook, this).writeShapeText(shape, xmlWriter);
	}

}
