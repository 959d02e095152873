package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.chart.PageHandle;
import com.selnotia.chart.SheetFacade;
import com.selnotia.util.XlsException;

/**
 * Jobs 21 (auto shapes and form controls) and 22 (charts and chart sheets), through WorkBook: an
 * object added, its properties set and read back, kept through a file, painted and removed.
 * FilesXmlTest checks where objects stand after an XLSX file; these check what they hold.
 */
class ShapesAndChartsTest {

	/** A chart over A1:A3 holding 1, 2 and 3: one series. */
	private static ChartShape chartOfOneSeries(WorkBook book) throws Exception {
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, r + 1);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$A$3", false);
		return chart;
	}

	/** A chart over A1:B3: a series of 1, 2 and 3, and one of 0, 100 and 200. */
	private static ChartShape chartOfTwoSeries(WorkBook book) throws Exception {
		for (int r = 0; r < 3; r++) {
			book.setNumber(r, 0, r + 1);
			book.setNumber(r, 1, 100 * r);
		}
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		return chart;
	}

	/** A column chart's series color, as the painter draws the first series. */
	private static final int SERIES_1 = 0x9999FF;

	private static BufferedImage paint(WorkBook book, ChartShape chart) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		chart.writeChartAsPNG(book, png);
		return ImageIO.read(new ByteArrayInputStream(png.toByteArray()));
	}

	private static int pixels(BufferedImage image, int rgb) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	@Test
	void formControlsAndAutoShapesAreSetReadKeptAndRemoved() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setText(r, 0, "item" + r);
		book.setFormula(7, 0, "IF(A6,1,2)");
		FormControlShape check = book.addFormControl(2, 1, 4, 2, FormControlShape.CheckBox);
		check.setText("Check it");
		check.setCellLink("$A$6");
		check.setCheckState(1);
		// a check box of no cell keeps its state itself
		book.addFormControl(5, 1, 7, 2, FormControlShape.CheckBox).setCheckState(1);
		FormControlShape combo = book.addFormControl(2, 3, 4, 4, FormControlShape.CombBox);
		combo.setCellRange("$A$1:$A$3");
		combo.setCellLink("$A$7");
		combo.setCombSelIndex(2);
		FormControlShape list = book.addFormControl(2, 5, 4, 8, FormControlShape.ListBox);
		list.setCellRange("$A$1:$A$3");
		list.setListSelection(1, new boolean[] { true, false, true });
		AutoShape oval = book.addAutoShape(5, 1, 7, 3, AutoShape.Oval);
		oval.setText("hello");
		oval.setName("Oval 1");
		ShapeFormat format = oval.getFormat();
		format.setFill(0xFF0000);
		format.setPlacementStyle(ShapeFormat.PlacementMove);
		oval.setFormat();
		// a linked cell holds what the control says: TRUE, the item's number from 1
		book.recalc();
		assertEquals(1, book.getNumber(7, 0));
		assertEquals(2, book.getNumber(6, 0));
		assertEquals("hello", oval.getText());
		assertEquals("Oval 1", oval.getName());
		assertEquals(ShapeFormat.PlacementMove, oval.getFormat().getPlacementStyle());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String drawing = RoundTrip.part(out.toByteArray(), "xl/drawings/drawing1.xml");
		assertTrue(drawing.contains("name=\"Oval 1\"") && drawing.contains("<a:srgbClr val=\"FF0000\"/>"), drawing);

		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		WorkBook fromXls = new WorkBook();
		fromXls.read(new ByteArrayInputStream(xls.toByteArray()));
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), fromXls }) {
			FormControlShape box = read.getFormControl(FormControlShape.CheckBox, 0);
			assertEquals("Check it", box.getText());
			assertEquals(1, box.getCheckState());
			assertEquals(1, read.getFormControl(FormControlShape.CheckBox, 1).getCheckState());
			assertEquals(2, read.getFormControl(FormControlShape.CombBox, 0).getCombSelIndex());
			FormControlShape lines = read.getFormControl(FormControlShape.ListBox, 0);
			assertEquals(1, lines.getListBoxSelType());
			assertArrayEquals(new boolean[] { true, false, true }, lines.getListBoxSelection());
			// the oval keeps its fill
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			read.writeXLSX(again);
			assertTrue(RoundTrip.part(again.toByteArray(), "xl/drawings/drawing1.xml").contains("<a:srgbClr val=\"FF0000\"/>"));
		}

		book.removeFormControl(FormControlShape.CheckBox, 0);
		assertThrows(Exception.class, () -> book.getFormControl(FormControlShape.CheckBox, 1));
		assertEquals(2, book.getFormControl(FormControlShape.CombBox, 0).getCombSelIndex());
	}

	/** A control's linked cell and list follow their cells when rows are inserted above them, in the files too. */
	@Test
	void controlsLinksAndListsGoWithTheirCellsWhenRowsAreInserted() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setText(r, 0, "item" + r);
		FormControlShape combo = book.addFormControl(2, 3, 4, 4, FormControlShape.CombBox);
		combo.setCellRange("$A$1:$A$3");
		combo.setCellLink("$A$5");
		combo.setCombSelIndex(2);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String vml = RoundTrip.part(out.toByteArray(), "xl/drawings/vmlDrawing1.vml");
		assertTrue(vml.contains("<x:FmlaLink>$A$6</x:FmlaLink>") && vml.contains("<x:FmlaRange>$A$2:$A$4</x:FmlaRange>"), vml);
		WorkBook read = RoundTrip.xls(book);
		assertEquals(2, read.getFormControl(FormControlShape.CombBox, 0).getCombSelIndex());
		assertEquals("", read.getText(4, 0));
	}

	@Test
	void aListOfOneLineAtATimeSelectsTheLineMarkedInItsCellAndEachFile() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setText(r, 0, "item" + r);
		FormControlShape list = book.addFormControl(2, 5, 4, 8, FormControlShape.ListBox);
		list.setCellRange("$A$1:$A$3");
		list.setCellLink("$A$5");
		list.setListSelection(0, new boolean[] { false, false, true });
		book.recalc();
		assertEquals(3, book.getNumber(4, 0));
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book) })
			assertEquals(3, read.getFormControl(FormControlShape.ListBox, 0).getCombSelIndex());
	}

	/** A control shows what its linked cell holds now, a formula's value or #N/A (mixed) too, and is written so. */
	@Test
	void aControlFollowsItsLinkedCellSetSinceAndAFormulaThere() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setText(r, 0, "item" + r);
		FormControlShape list = book.addFormControl(2, 5, 4, 8, FormControlShape.ListBox);
		list.setCellRange("$A$1:$A$3");
		list.setCellLink("$C$3");
		list.setListSelection(0, new boolean[] { false, true, false });
		book.setNumber(2, 2, 3);
		assertEquals(3, RoundTrip.xlsx(book).getNumber(2, 2));
		FormControlShape check = book.addFormControl(5, 1, 7, 2, FormControlShape.CheckBox);
		check.setCellLink("$C$1");
		book.setFormula(0, 2, "C3>2");
		assertEquals(1, check.getCheckState());
		// mixed is #N/A in the cell, and read so from it
		check.setCheckState(2);
		assertEquals(2, RoundTrip.xls(book).getFormControl(FormControlShape.CheckBox, 0).getCheckState());
	}

	@Test
	void xlsxKeepsControlsLinkedToCellsWhenNoOtherControlIsThere() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a");
		book.setText(1, 0, "b");
		FormControlShape check = book.addFormControl(1, 3, 2, 4, FormControlShape.CheckBox);
		check.setText("Linked");
		check.setCellLink("$B$10");
		FormControlShape combo = book.addFormControl(3, 3, 4, 4, FormControlShape.CombBox);
		combo.setCellRange("$A$1:$A$2");
		combo.setCellLink("$B$11");
		// each shape names the shape type its part declares
		WorkBook read = RoundTrip.xlsx(book);
		assertEquals("Linked", read.getFormControl(FormControlShape.CheckBox, 0).getText());
		assertEquals(3, read.getFormControl(FormControlShape.CombBox, 0).getLeft());
	}

	@Test
	void controlsReadFromXlsxAreWrittenAgainOfTheirTypesLinkedToTheirCells() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setText(r, 4, "item" + r);
		book.addFormControl(1, 3, 3, 4, FormControlShape.CheckBox).setCellLink("$G$4");
		FormControlShape combo = book.addFormControl(1, 6, 3, 7, FormControlShape.CombBox);
		combo.setCellRange("$E$1:$E$3");
		combo.setCellLink("$G$8");
		book.addFormControl(4, 6, 6, 9, FormControlShape.ListBox).setCellRange("$E$1:$E$3");
		for (WorkBook again : new WorkBook[] { RoundTrip.xlsx(RoundTrip.xlsx(book)), RoundTrip.xls(RoundTrip.xlsx(book)) }) {
			assertEquals(4, again.getFormControl(FormControlShape.ListBox, 0).getLeft());
			again.getFormControl(FormControlShape.CheckBox, 0).setCheckState(1);
			again.getFormControl(FormControlShape.CombBox, 0).setCombSelIndex(3);
			again.recalc();
			assertEquals("TRUE", again.getText(3, 6));
			assertEquals(3, again.getNumber(7, 6));
		}
	}

	@Test
	void theirPlacementIsWrittenForAutoShapesAndTextBoxesAndKeptThroughXlsxAndXls() throws Exception {
		WorkBook book = new WorkBook();
		for (short type : new short[] { AutoShape.Oval, AutoShape.TextBox }) {
			AutoShape shape = book.addAutoShape(1, 3 * type, 3, 3 * type + 2, type);
			ShapeFormat format = shape.getFormat();
			format.setPlacementStyle(ShapeFormat.PlacementFreeFloating);
			shape.setFormat();
		}
		for (WorkBook read : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xls(RoundTrip.xlsx(book)),
				RoundTrip.xlsx(RoundTrip.xlsx(book)) }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			read.writeXLSX(out);
			String drawing = RoundTrip.part(out.toByteArray(), "xl/drawings/drawing1.xml");
			assertEquals(3, drawing.split("<xdr:twoCellAnchor editAs=\"absolute\">").length, drawing);
		}
	}

	@Test
	void aTextBoxIsWrittenToXlsxInItsFillWhiteWhenNoneIsSetAndKeepsTheFillReadFromXlsxInXls() throws Exception {
		WorkBook book = new WorkBook();
		book.addAutoShape(1, 1, 4, 8, AutoShape.TextBox).setText("plain");
		AutoShape red = book.addAutoShape(5, 1, 8, 8, AutoShape.TextBox);
		ShapeFormat format = red.getFormat();
		format.setFill(0xFF0000);
		red.setFormat();
		// and read from XLSX, written to XLS (whose writer takes the fill from the drawing properties)
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsx(RoundTrip.xlsx(book)), RoundTrip.xls(RoundTrip.xlsx(book)) }) {
			BufferedImage image = read.sheetRangeToImage(0, 0, 9, 9);
			assertEquals(0xFFFFFF, image.getRGB(image.getWidth() * 3 / 10, image.getHeight() / 2) & 0xFFFFFF);
			assertEquals(0xFF0000, image.getRGB(image.getWidth() * 7 / 10, image.getHeight() / 2) & 0xFFFFFF);
		}
	}

	@Test
	void anOvalAndALineReadFromXlsxAreOvalAndLineWithTheirFillAndTextAndStaySoThroughXlsAndXlsb() throws Exception {
		WorkBook book = new WorkBook();
		AutoShape oval = book.addAutoShape(1, 1, 4, 8, AutoShape.Oval);
		oval.setText("hello");
		ShapeFormat format = oval.getFormat();
		format.setFill(0xFF0000);
		oval.setFormat();
		book.addAutoShape(5, 1, 8, 8, AutoShape.Line);
		WorkBook read = RoundTrip.xlsx(book);
		for (WorkBook again : new WorkBook[] { read, RoundTrip.xls(read), RoundTrip.xlsb(read) }) {
			// red inside the oval, not in the corner of its box
			BufferedImage image = again.sheetRangeToImage(0, 0, 9, 9);
			assertEquals(0xFF0000, image.getRGB(image.getWidth() / 4, image.getHeight() / 2) & 0xFFFFFF);
			assertEquals(0xFFFFFF, image.getRGB(image.getWidth() * 23 / 200, image.getHeight() * 14 / 100) & 0xFFFFFF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			again.writeXLSX(out);
			String drawing = RoundTrip.part(out.toByteArray(), "xl/drawings/drawing1.xml");
			assertTrue(drawing.contains("prst=\"ellipse\"") && drawing.contains("prst=\"line\"") && drawing.contains(">hello<"), drawing);
		}
	}

	@Test
	void anOutlineReadFromXlsxKeepsItsColorAndWidthThroughXls() throws Exception {
		WorkBook book = new WorkBook();
		book.addAutoShape(1, 1, 4, 8, AutoShape.Oval);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/drawings/drawing1.xml",
				"<a:ln w=\"9525\"><a:solidFill><a:srgbClr val=\"000000\"/>", "<a:ln w=\"38100\"><a:solidFill><a:srgbClr val=\"FF0000\"/>")));
		// a red outline three points wide, painted the same once written to XLS and read back
		int red = pixels(read.sheetRangeToImage(0, 0, 9, 9), 0xFF0000);
		assertTrue(red > 800, "" + red);
		assertEquals(red, pixels(RoundTrip.xls(read).sheetRangeToImage(0, 0, 9, 9), 0xFF0000));
	}

	@Test
	void aTextBoxReadFromXlsxWithARunOfNoColorIsWrittenAgain() throws Exception {
		WorkBook book = new WorkBook();
		book.addAutoShape(1, 1, 4, 8, AutoShape.TextBox).setText("boxed");
		// a run of its own size in the automatic color, as the spreadsheet writes it
		String drawing = RoundTrip.partWrittenAgain(book, "xl/drawings/drawing1.xml",
				"<a:r><a:t>boxed", "<a:r><a:rPr lang=\"en-US\" sz=\"1400\"/><a:t>boxed");
		assertTrue(drawing.contains("sz=\"1400\"") && drawing.contains(">boxed<"), drawing);
	}

	/** A run's color given as RGB, one as dark as a palette slot's number, is written as that RGB again. */
	@Test
	void aTextBoxRunOfADarkRgbColorReadFromXlsxIsWrittenInIt() throws Exception {
		WorkBook book = new WorkBook();
		book.addAutoShape(1, 1, 4, 8, AutoShape.TextBox).setText("boxed");
		String drawing = RoundTrip.partWrittenAgain(book, "xl/drawings/drawing1.xml",
				"<a:r><a:t>boxed", "<a:r><a:rPr sz=\"1400\"><a:solidFill><a:srgbClr val=\"000010\"/></a:solidFill></a:rPr><a:t>boxed");
		assertTrue(drawing.contains("<a:srgbClr val=\"000010\"/></a:solidFill><a:latin"), drawing);
	}

	@Test
	void chartsAreSetReadPaintedKeptAndRemoved() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 1, "Sales");
		book.setText(0, 2, "Cost");
		for (int r = 0; r < 4; r++) {
			book.setText(r + 1, 0, "Q" + (r + 1));
			book.setNumber(r + 1, 1, 10 * (r + 1));
			book.setNumber(r + 1, 2, 5 + r);
		}
		ChartShape chart = book.addChart(4, 1, 10, 15);
		chart.setLinkRange("Sheet1!$A$1:$C$5", false);
		chart.setChartType(ChartShape.Bar);
		chart.setTitle("Results");
		chart.setAxisTitle(ChartShape.XAxis, 0, "Quarter");
		chart.setAxisTitle(ChartShape.YAxis, 0, "Amount");
		chart.setLegendVisible(true);
		chart.setLegendPosition(ChartShape.LegendPlacementTop);
		chart.setMajorGridVisible(true);
		assertEquals(2, chart.getSeriesCount());
		assertEquals("Cost", chart.getSeriesName(1));
		assertEquals("Sheet1!$C$2:$C$5", chart.getSeriesYValueFormula(1));
		assertEquals("Sheet1!$A$2:$A$5", chart.getCategoryFormula());
		assertTrue(pixels(paint(book, chart), SERIES_1) > 100);

		WorkBook read = RoundTrip.xlsx(book);
		ChartShape kept = read.getChart(0);
		assertEquals(ChartShape.Bar, kept.getChartType());
		assertEquals("Results", kept.getTitle());
		assertEquals("Quarter", kept.getAxisTitle(ChartShape.XAxis, 0));
		assertEquals("Amount", kept.getAxisTitle(ChartShape.YAxis, 0));
		assertEquals(ChartShape.LegendPlacementTop, kept.getLegendPosition());
		assertTrue(kept.isMajorGridVisible());
		assertEquals("Sales", kept.getSeriesName(0));

		book.removeChart(0);
		assertEquals(0, book.getChartCount());
	}

	@Test
	void theAxesOfAChartWithASecondaryValueAxisKeepTheirCrossingAndLabelsThroughXlsx() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfTwoSeries(book);
		chart.setAxisScaleCrosses(ChartShape.YAxis, 0, false, 12);
		chart.setAxisScaleLabelUnit(ChartShape.XAxis, 0, 2);
		chart.setSeriesYAxisIndex(1, 1);
		// the secondary axes are read as theirs, not over the primary ones
		ChartShape kept = RoundTrip.xlsx(RoundTrip.xlsx(book)).getChart(0);
		assertTrue(!kept.isAxisScaleCrossAuto(ChartShape.YAxis, 0));
		assertArrayEquals(new double[] { 12, 2, 2 }, new double[] { kept.getAxisScaleCrosses(ChartShape.YAxis, 0),
				kept.getAxisScaleLabelUnit(ChartShape.XAxis, 0), kept.getYAxisCount() });
	}

	/** A file's chart is read before the sheets after its own. */
	@Test
	void aSeriesNameIsWhatItsCellHoldsNowAndAfterAFileWhenTheCellIsOnALaterSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheet(1);
		book.setText(0, 0, "Sales");
		book.setNumber(1, 0, 5);
		book.setSheet(0);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet2!$A$1:$A$2", false);
		book.setText(1, 0, 0, "Revenue");
		assertEquals("Revenue", chart.getSeriesName(0));
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book) })
			assertEquals("Revenue", read.getChart(0).getSeriesName(0));
	}

	@Test
	void aTitleKeepsItsFontColorThroughXlsx() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setTitle("Red");
		ChartFormat title = chart.getTitleFormat();
		title.setFontColor(0xFF0000);
		chart.setTitleFormat(title);
		assertEquals(0xFF0000, RoundTrip.xlsx(book).getChart(0).getTitleFormat().getFontColor() & 0xFFFFFF);
	}

	/** A 3-D chart's view (its height set here) is written to XLSX where the schema has it: in the chart, before the floor. */
	@Test
	void aThreeDChartsViewIsWrittenToXlsx() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.set3Dimensional(true);
		chart.setAxisLengthRatio(ChartShape.YAxis, 0, 150);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String xml = RoundTrip.part(out.toByteArray(), "xl/charts/chart1.xml");
		assertTrue(xml.contains("<c:autoTitleDeleted val=\"1\"/><c:view3D><c:rotX val=\"0\"/><c:hPercent val=\"150\"/><c:rAngAx val=\"1\"/></c:view3D><c:floor"), xml);
	}

	@Test
	void seriesComeFromASheetWhoseNameHasASpace() throws Exception {
		WorkBook book = new WorkBook();
		book.setSheetName(0, "My Data");
		book.setNumber(0, 0, 7);
		book.setNumber(1, 0, 8);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("'My Data'!$A$1:$A$2", false);
		chart.setSeriesYValueFormula(0, "'My Data'!$A$1:$A$2");
		assertEquals("'My Data'!$A$1:$A$2", RoundTrip.xls(book).getChart(0).getSeriesYValueFormula(0));
	}

	@Test
	void seriesFollowTheirSheetRenamedAndTheirCellsMoved() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		int painted = pixels(book.sheetRangeToImage(0, 0, 20, 10), SERIES_1);
		book.setNumber(0, 0, 3);
		book.setSheetName(0, "Data");
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals("Data!$A$2:$A$4", chart.getSeriesYValueFormula(0));
		assertEquals("Data!$A$2:$A$4", chart.getLinkRange());
		// the bars of 3, 2 and 3, read from the cells moved
		assertTrue(pixels(book.sheetRangeToImage(0, 0, 20, 10), SERIES_1) > painted * 5 / 4);
		book.copyChartTo(chart, 400, 20, 700, 300);
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book) })
			for (int i = 0; i < 2; i++)
				assertEquals("Data!$A$2:$A$4", read.getChart(i).getSeriesYValueFormula(0));
	}

	@Test
	void seriesOfASheetDeletedAreDroppedAndTheChartIsStillPainted() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setSheet(2);
		ChartShape chart = chartOfOneSeries(book);
		chart.setLinkRange("Sheet1!$A$1:$A$3", false);
		book.deleteSheets(0, 1);
		assertEquals("", chart.getSeriesYValueFormula(0));
		chart.setLinkRange("Sheet3!$A$1:$A$3", false);
		book.deleteSheets(0, 1);
		assertEquals("Sheet3!$A$1:$A$3", chart.getSeriesYValueFormula(0));
		assertTrue(pixels(book.sheetRangeToImage(0, 0, 20, 10), SERIES_1) > 100);
	}

	/** As another program's file may have it (a sheet of another book): the sheet's image is made, the chart drawn without that series. */
	@Test
	void aChartReadFromXlsxWithASeriesOfASheetTheBookLacksIsPainted() throws Exception {
		WorkBook book = new WorkBook();
		chartOfTwoSeries(book);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/charts/chart1.xml", "Sheet1!$B$1", "Other!$B$1")));
		assertTrue(pixels(read.sheetRangeToImage(0, 0, 20, 10), SERIES_1) > 100);
	}

	@Test
	void aChartOverCellsIsPaintedWithTheirValuesOfNow() throws Exception {
		WorkBook book = new WorkBook();
		chartOfOneSeries(book);
		int painted = pixels(book.sheetRangeToImage(0, 0, 20, 10), SERIES_1);
		book.setNumber(0, 0, 3);
		book.setNumber(1, 0, 3);
		assertTrue(pixels(book.sheetRangeToImage(0, 0, 20, 10), SERIES_1) > painted * 5 / 4);
	}

	/** A window painting its view holds AWT's tree lock (and waits for the book): the image is made without it. */
	@Test
	void aChartIsPaintedInARangesImageWhileAWindowIsPainted() throws Exception {
		WorkBook book = new WorkBook();
		chartOfOneSeries(book);
		BufferedImage[] image = new BufferedImage[1];
		Thread export = new Thread(() -> {
			try {
				image[0] = book.sheetRangeToImage(0, 0, 20, 10);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		export.setDaemon(true);
		synchronized (new javax.swing.JPanel().getTreeLock()) {
			export.start();
			export.join(10000);
		}
		assertTrue(image[0] != null && pixels(image[0], SERIES_1) > 100);
	}

	@Test
	void aStackedLineIsPaintedOverTheSeriesBeforeIt() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++) {
			book.setNumber(r, 0, 1);
			book.setNumber(r, 1, 1);
		}
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		chart.setChartType(ChartShape.Line);
		chart.setPlotStacked(true);
		// the second line at 2, apart from the first (it hid it, both drawn at 1)
		BufferedImage image = paint(book, chart);
		assertTrue(pixels(image, 0x000099) > 100 && pixels(image, 0xFF00FF) > 100);
	}

	/** The rightmost column of the image holding a pixel of the colour rgb. */
	private static int right(BufferedImage image, int rgb) {
		for (int x = image.getWidth() - 1; x >= 0; x--)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb)
					return x;
		return -1;
	}

	@Test
	void eachSeriesOfAScatterIsPaintedAtItsOwnXValues() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++) {
			book.setNumber(r, 0, r + 1);
			book.setNumber(r, 1, 10 * (r + 1));
		}
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setChartType(ChartShape.Scatter);
		chart.addSeries();
		chart.addSeries();
		chart.setSeriesXValueFormula(0, "Sheet1!$A$1:$A$3");
		chart.setSeriesYValueFormula(0, "Sheet1!$A$1:$A$3");
		chart.setSeriesXValueFormula(1, "Sheet1!$B$1:$B$3");
		chart.setSeriesYValueFormula(1, "Sheet1!$B$1:$B$3");
		// the X axis runs to 30, the second series' last: the first series' points, at 1 to 3, at its start
		BufferedImage image = paint(book, chart);
		assertTrue(right(image, 0x000099) < image.getWidth() / 3);
	}

	/** A scatter of one series: x 1, 2, ... in column A against the ys given in column B. */
	private static ChartShape scatterOf(WorkBook book, double... ys) throws Exception {
		for (int r = 0; r < ys.length; r++) {
			book.setNumber(r, 0, r + 1);
			book.setNumber(r, 1, ys[r]);
		}
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setChartType(ChartShape.Scatter);
		chart.addSeries();
		chart.setSeriesXValueFormula(0, "Sheet1!$A$1:$A$" + ys.length);
		chart.setSeriesYValueFormula(0, "Sheet1!$B$1:$B$" + ys.length);
		return chart;
	}

	/** Labels of a log value axis stand at the powers of ten between the bounds it fixes: 100 halfway up from 10 to 1000. */
	@Test
	void aLogValueAxisIsPaintedAtThePowersOfTenBetweenItsFixedBounds() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = scatterOf(book, 1, 10, 100, 1000);
		chart.setLogScale(true);
		chart.setScaleValueRange(ChartShape.YAxis, 0, 10, 1000);
		chart.setAutoMinimumScale(ChartShape.YAxis, 0, false);
		chart.setAutoMaximumScale(ChartShape.YAxis, 0, false);
		BufferedImage image = paint(book, chart);
		int label = 0;
		for (int y = image.getHeight() * 2 / 5; y < image.getHeight() * 3 / 5; y++)
			for (int x = 0; x < image.getWidth() / 5; x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0)
					label++;
		assertTrue(label > 0);
	}

	/**
	 * A scatter's horizontal axis is a value axis: XLS gives it a ValueRange (0x101F) with its bounds, as other
	 * programs read them (LibreOffice), not a category axis's CatSerRange; and an XLS read and written again keeps them.
	 */
	@Test
	void aScattersHorizontalAxisKeepsItsBoundsInXls() throws Exception {
		WorkBook book = new WorkBook();
		scatterOf(book, 10, 20, 30);
		// the X axis from 0.5 to 7, as an XLSX of another program gives it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String part = "xl/charts/chart1.xml";
		byte[] xlsx = RoundTrip.replaced(RoundTrip.replaced(out.toByteArray(), part, "<c:catAx>", "<c:valAx>"), part, "</c:catAx>", "</c:valAx>");
		xlsx = RoundTrip.replaced(xlsx, part, "<c:orientation val=\"minMax\"/></c:scaling><c:delete val=\"0\"/><c:axPos val=\"b\"/>",
				"<c:orientation val=\"minMax\"/><c:max val=\"7\"/><c:min val=\"0.5\"/></c:scaling><c:delete val=\"0\"/><c:axPos val=\"b\"/>");
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(xlsx));
		// ValueRange, 42 bytes, after the horizontal axis's Axis and Begin records: from 0.5 to 7
		String axis = "\u001d\u0010\u0012\u0000" + "\u0000".repeat(18) + "\u0033\u0010\u0000\u0000\u001f\u0010\u002a\u0000"
				+ "\u0000".repeat(6) + "\u00e0\u003f" + "\u0000".repeat(6) + "\u001c\u0040";
		for (WorkBook b : new WorkBook[] { read, RoundTrip.xls(read) }) {
			out.reset();
			b.write(out);
			assertTrue(new String(out.toByteArray(), java.nio.charset.StandardCharsets.ISO_8859_1).contains(axis));
			assertEquals(ChartShape.Scatter, RoundTrip.xls(b).getChart(0).getChartType());
		}
	}

	@Test
	void theTitlesOfTheAxesArePainted() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfTwoSeries(book);
		int text = pixels(paint(book, chart), 0x000000);
		chart.setAxisTitle(ChartShape.XAxis, 0, "WWWWWW");
		chart.setAxisTitle(ChartShape.YAxis, 0, "WWWWWW");
		assertTrue(pixels(paint(book, chart), 0x000000) > text + 100);
	}

	@Test
	void categoriesArePaintedAsTheirCellsShowThem() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 1, "Share");
		for (int r = 1; r < 4; r++) {
			book.setNumber(r, 0, 45291 + r);
			book.setNumber(r, 1, 1);
		}
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$B$4", false);
		chart.setChartType(ChartShape.Pie);
		chart.setLegendVisible(true);
		int serials = pixels(paint(book, chart), SERIES_1);
		// the legend's 1/1/2024, wider than 45292, leaves the pie less room
		for (int r = 1; r < 4; r++)
			book.setEntry(r, 0, "1/" + r + "/2024");
		assertTrue(pixels(paint(book, chart), SERIES_1) < serials * 9 / 10);
	}

	@Test
	void bubblesArePaintedInTheirSizes() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 4; r++) {
			book.setNumber(r, 0, 10 * (r + 1));
			book.setNumber(r, 1, 1);
		}
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setChartType(ChartShape.Bubble);
		chart.addSeries();
		chart.setSeriesYValueFormula(0, "Sheet1!$A$1:$A$4");
		chart.setSeriesSizeValueFormula(0, "Sheet1!$B$1:$B$4");
		// four bubbles of one size, the largest, then sized as their values 10 to 40
		int even = pixels(paint(book, chart), SERIES_1);
		chart.setSeriesSizeValueFormula(0, "Sheet1!$A$1:$A$4");
		assertTrue(even > pixels(paint(book, chart), SERIES_1) * 5 / 4);
	}

	@Test
	void aSecondaryValueAxisIsKeptThroughXlsxUntilTheTypeChanges() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfTwoSeries(book);
		chart.setSeriesYAxisIndex(1, 1);
		assertEquals(2, RoundTrip.xlsx(book).getChart(0).getYAxisCount());
		// a new type draws every series on the primary axes
		chart.setChartType(ChartShape.Line);
		ChartShape kept = RoundTrip.xlsx(book).getChart(0);
		assertEquals(1, kept.getYAxisCount());
		assertEquals(2, kept.getSeriesCount());
	}

	@Test
	void aValueAxisScaleIsSetOnTheAxisNamed() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		// the Y axis, index 0: the primary value axis, no second one
		chart.setScaleValueRange(ChartShape.YAxis, 0, 1, 1000);
		chart.setAutoMinimumScale(ChartShape.YAxis, 0, false);
		chart.setAutoMaximumScale(ChartShape.YAxis, 0, false);
		assertEquals(1, chart.getYAxisCount());
		com.selnotia.drawing.ValueScale scale = RoundTrip.xlsx(book).getChart(0).getChartModel().getState()
				.getAxis(ChartShape.YAxis, 0).getValueScale();
		assertArrayEquals(new double[] { 1, 1000 }, new double[] { scale.getMin(), scale.getMax() });
	}

	@Test
	void anAxisNumberFormatIsKeptThroughXlsxReadAndWrittenAgain() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		ChartFormat axis = chart.getAxisFormat(ChartShape.YAxis, 0);
		axis.setCustomFormat("0.0%");
		chart.setAxisFormat(ChartShape.YAxis, 0, axis);
		ChartFormat kept = RoundTrip.xlsx(RoundTrip.xlsx(book)).getChart(0).getAxisFormat(ChartShape.YAxis, 0);
		assertEquals("0.0%", kept.getCustomFormat());
		assertTrue(!kept.isLinkedToDataSource());
	}

	@Test
	void dataLabelsShowingValuesKeepTheirNumberFormatThroughXlsx() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		ChartFormat labels = chart.getDataLabelFormat(0);
		labels.setDataLabelType(ChartFormat.DataLabelValue);
		labels.setCustomFormat("0.00");
		chart.setDataLabelFormat(0, labels);
		assertEquals("0.00", RoundTrip.xlsx(book).getChart(0).getDataLabelFormat(0).getCustomFormat());
	}

	@Test
	void aDoughnutKeepsItsFirstSliceAngleAndColorsThroughXlsxAndXls() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setChartType(ChartShape.Doughnut);
		chart.setVaryColors(true);
		chart.setStartAngle(45);
		// a chart group of no axes
		for (ChartShape kept : new ChartShape[] { RoundTrip.xlsx(book).getChart(0), RoundTrip.xls(book).getChart(0) }) {
			assertTrue(kept.isVaryColors());
			assertEquals(45, kept.getStartAngle());
		}
	}

	/** As another program's file may have it: a doughnut of a hole other than the default. */
	@Test
	void aDoughnutReadFromXlsxKeepsItsHoleThroughXls() throws Exception {
		WorkBook book = new WorkBook();
		chartOfOneSeries(book).setChartType(ChartShape.Doughnut);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String hole = "<c:holeSize val=\"" + book.getChart(0).getChartModel().getState().getChart().getPlotArea().getAxisGroup(0)
				.getChartGroup(0).getHoleSize() + "\"/>";
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/charts/chart1.xml", hole, "<c:holeSize val=\"75\"/>")));
		out.reset();
		RoundTrip.xls(read).writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/charts/chart1.xml").contains("<c:holeSize val=\"75\"/>"));
	}

	@Test
	void a3DSurfaceChartStaysSoThroughXlsx() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfTwoSeries(book);
		chart.setChartType(ChartShape.Surface);
		chart.set3Dimensional(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RoundTrip.xlsx(book).writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/charts/chart1.xml").contains("<c:surface3DChart>"));
	}

	/** Bars of a shape of their own, as another program's file may have them, are written again in it. */
	@Test
	void theShapeOf3DBarsReadFromXlsxIsWrittenAgain() throws Exception {
		WorkBook book = new WorkBook();
		chartOfOneSeries(book).set3Dimensional(true);
		for (String shape : new String[] { "cone", "cylinder", "pyramid" }) {
			String chart = RoundTrip.partWrittenAgain(book, "xl/charts/chart1.xml", "</c:ser>", "<c:shape val=\"" + shape + "\"/></c:ser>");
			assertTrue(chart.contains("<c:shape val=\"" + shape + "\"/>"), shape);
		}
	}

	@Test
	void anExplodedSliceIsKeptThroughXlsx() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setChartType(ChartShape.Pie);
		chart.setPieExplosion(1, 20);
		assertEquals(20, RoundTrip.xlsx(book).getChart(0).getPieExplosion(1));
	}

	/** A bar of pie read from XLSX, split by value or by position, is written again split so. */
	@Test
	void aBarOfPiesSplitReadFromXlsxIsWrittenAgainAsItWas() throws Exception {
		WorkBook book = new WorkBook();
		chartOfOneSeries(book).setChartType(ChartShape.Pie);
		for (String type : new String[] { "val", "pos" }) {
			String chart = RoundTrip.partWrittenAgain(book, "xl/charts/chart1.xml",
					"<c:pieChart><c:varyColors val=\"0\"/>", "<c:ofPieChart><c:ofPieType val=\"bar\"/><c:varyColors val=\"0\"/>",
					"<c:firstSliceAng val=\"0\"/></c:pieChart>",
					"<c:splitType val=\"" + type + "\"/><c:splitPos val=\"2\"/><c:secondPieSize val=\"75\"/></c:ofPieChart>");
			assertTrue(chart.contains("<c:splitType val=\"" + type + "\"/><c:splitPos val=\"2"), chart);
		}
	}

	/** A series fill three quarters opaque read from XLSX is written so again, its alpha the opacity. */
	@Test
	void aSeriesFillsOpacityReadFromXlsxIsWrittenAgain() throws Exception {
		WorkBook book = new WorkBook();
		chartOfOneSeries(book).setChartType(ChartShape.Bar);
		String chart = RoundTrip.partWrittenAgain(book, "xl/charts/chart1.xml", "<c:v>Series1</c:v></c:tx>",
				"<c:v>Series1</c:v></c:tx><c:spPr><a:solidFill><a:srgbClr val=\"FF0000\"><a:alpha val=\"75000\"/></a:srgbClr></a:solidFill></c:spPr>");
		assertTrue(chart.contains("<a:srgbClr val=\"FF0000\"><a:alpha val=\"75000\"/>"), chart);
	}

	/** The third legend entry, deleted in an XLSX file, is the one deleted when the book is written again. */
	@Test
	void aLegendEntryDeletedInXlsxStaysTheOneDeleted() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape pie = chartOfOneSeries(book);
		pie.setChartType(ChartShape.Pie);
		pie.setLegendVisible(true);
		String chart = RoundTrip.partWrittenAgain(book, "xl/charts/chart1.xml", "<c:legendPos val=\"r\"/>",
				"<c:legendPos val=\"r\"/><c:legendEntry><c:idx val=\"2\"/><c:delete val=\"1\"/></c:legendEntry>");
		assertTrue(chart.contains("<c:legendEntry><c:idx val=\"2\"/><c:delete val=\"1\"/>"), chart);
	}

	@Test
	void aChartPlottingHiddenCellsStaysSoThroughXlsxAndXls() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setPlotVisibleDataOnly(false);
		assertTrue(!RoundTrip.xlsx(book).getChart(0).isPlotVisibleDataOnly());
		assertTrue(!RoundTrip.xls(book).getChart(0).isPlotVisibleDataOnly());
	}

	@Test
	void aCopiedChartIsAChartOfItsOwn() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setChartType(ChartShape.Pie);
		chart.setTitle("One");
		book.copyChartTo(chart, 400, 20, 700, 300);
		assertEquals(2, book.getChartCount());
		ChartShape copy = book.getChart(1);
		assertEquals(ChartShape.Pie, copy.getChartType());
		assertEquals("Sheet1!$A$1:$A$3", copy.getSeriesYValueFormula(0));
		copy.setTitle("Two");
		assertEquals("One", book.getChart(0).getTitle());
		assertEquals("Two", book.getChart(1).getTitle());
	}

	@Test
	void aCopiedSheetTakesCopiesOfItsChartsAndControls() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		ChartShape chart = book.addChart(4, 1, 10, 15);
		chart.setLinkRange("Sheet1!$A$1:$A$2", false);
		chart.setTitle("T");
		book.addFormControl(2, 16, 4, 17, FormControlShape.CheckBox).setText("Tick");
		book.copySheet(0);
		assertEquals(2, book.getNumSheets());
		book.setSheet(1);
		book.getChart(0).setTitle("Copy");
		WorkBook read = RoundTrip.xlsx(book);
		for (int s = 0; s < 2; s++) {
			read.setSheet(s);
			assertEquals(s == 0 ? "T" : "Copy", read.getChart(0).getTitle());
			assertEquals("Tick", read.getFormControl(FormControlShape.CheckBox, 0).getText());
		}
		// the copy's control keeps its own text through XLS
		book.getFormControl(FormControlShape.CheckBox, 0).setText("Copy");
		read = RoundTrip.xls(book);
		for (int s = 0; s < 2; s++) {
			read.setSheet(s);
			assertEquals(s == 0 ? "Tick" : "Copy", read.getFormControl(FormControlShape.CheckBox, 0).getText());
		}
		// each sheet lists its one chart once, and takes a new one on its own drawing
		for (int s = 0; s < 2; s++) {
			book.setSheet(s);
			assertEquals(1, book.getChartCount());
			book.addChart(20, 1, 26, 15);
			assertEquals(2, book.getChartCount());
		}
	}

	@Test
	void aCopiedChartKeepsTheFormatsOfItsSeries() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++) {
			book.setNumber(r, 0, r + 1);
			book.setNumber(r, 1, r + 2);
		}
		ChartShape chart = book.addChart(4, 1, 10, 15);
		chart.setLinkRange("Sheet1!$A$1:$B$3", false);
		chart.setChartType(ChartShape.Line);
		ChartFormat format = chart.getSeriesFormat(1);
		format.setLineColor(0xFF0000);
		format.setMarkerStyle(ChartFormat.MarkerDiamond);
		format.setMarkerForeground(0x0000FF);
		format.setMarkerBackground(0x00FFFF);
		chart.setSeriesFormat(1, format);
		ChartFormat labels = chart.getDataLabelFormat(1);
		labels.setDataLabelType(ChartFormat.DataLabelValue);
		chart.setDataLabelFormat(1, labels);
		book.copyChartTo(chart, 400, 20, 700, 300);
		// the copy of the sheet goes before it: copies of the chart and of its copy
		book.copySheet(0);
		book.setSheet(0);
		for (ChartShape c : new ChartShape[] { book.getChart(0), book.getChart(1), RoundTrip.xlsx(book).getChart(1),
				RoundTrip.xls(book).getChart(1) }) {
			ChartFormat f = c.getSeriesFormat(1);
			assertArrayEquals(new int[] { 0xFF0000, ChartFormat.MarkerDiamond, 0x0000FF, 0x00FFFF, ChartFormat.DataLabelValue },
					new int[] { f.getLineColor(), f.getMarkerStyle(), f.getMarkerForeground(), f.getMarkerBackground(),
							c.getDataLabelFormat(1).getDataLabelType() });
			assertTrue(c.getSeriesFormat(0).isMarkerAuto());
		}
	}

	@Test
	void aCopiedChartKeepsItsAxesChartTypesAndPartFormats() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				book.setNumber(r, c, 10 * c + r + 1);
		ChartShape chart = book.addChart(4, 1, 10, 15);
		chart.setLinkRange("Sheet1!$A$1:$C$3", false);
		chart.setAxisTitle(ChartShape.XAxis, 0, "Quarter");
		chart.setMajorGridVisible(true);
		chart.setSeriesType(1, ChartShape.Line);
		chart.setSeriesYAxisIndex(2, 1);
		ChartFormat area = chart.getChartFormat(), legend = chart.getLegendFormat(), point = chart.getDataPointFormat(0, 1);
		area.setForeColor(0xFFFF00);
		chart.setChartFormat(area);
		legend.setForeColor(0x0000FF);
		chart.setLegendFormat(legend);
		chart.setLegendVisible(true);
		point.setForeColor(0x00FF00);
		chart.setDataPointFormat(0, 1, point);
		// the plot area's fill, the title's font size and the value axis's line
		ChartFormat plot = chart.getPlotFormat(), title = chart.getTitleFormat(), axis = chart.getAxisFormat(ChartShape.YAxis, 0);
		plot.setForeColor(0xFF00FF);
		chart.setPlotFormat(plot);
		chart.setTitle("T");
		title.setFontSize(24);
		chart.setTitleFormat(title);
		axis.setLineColor(0x00FFFF);
		chart.setAxisFormat(ChartShape.YAxis, 0, axis);
		book.copyChartTo(chart, 400, 20, 700, 300);
		book.copySheet(0);
		book.setSheet(0);
		for (ChartShape c : new ChartShape[] { book.getChart(0), book.getChart(1), RoundTrip.xlsx(book).getChart(1) }) {
			assertEquals("Quarter", c.getAxisTitle(ChartShape.XAxis, 0));
			assertTrue(c.isMajorGridVisible());
			assertArrayEquals(new int[] { ChartShape.Column, ChartShape.Line, 2, 0xFFFF00, 0x0000FF, 0x00FF00, 0xFF00FF, 24, 0x00FFFF },
					new int[] { c.getSeriesType(0), c.getSeriesType(1), c.getYAxisCount(), c.getChartFormat().getForeColor(),
							c.getLegendFormat().getForeColor(), c.getDataPointFormat(0, 1).getForeColor(),
							c.getPlotFormat().getForeColor(), c.getTitleFormat().getFontSize(),
							c.getAxisFormat(ChartShape.YAxis, 0).getLineColor() });
		}
	}

	@Test
	void aChartPaintsWhatItsCellsHoldNow() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, 2);
		book.setNumber(3, 0, 8);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$A$4", false);
		int before = pixels(paint(book, chart), SERIES_1);
		book.setNumber(0, 0, 8);
		assertTrue(pixels(paint(book, chart), SERIES_1) > before * 5 / 4);
	}

	@Test
	void seriesComeFromTheLinesOfTheRange() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 4; r++)
			book.setNumber(r, 0, r + 1);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		// numbers alone: one series of every cell, named by its number
		chart.setLinkRange("Sheet1!$A$1:$A$4", false);
		assertEquals(1, chart.getSeriesCount());
		assertEquals("Series1", chart.getSeriesName(0));
		assertEquals("Sheet1!$A$1:$A$4", chart.getSeriesYValueFormula(0));
		// texts in the first column name the series of its rows
		book.setText(0, 2, "North");
		book.setNumber(0, 3, 5);
		book.setText(1, 2, "South");
		book.setNumber(1, 3, 6);
		chart.setLinkRange("Sheet1!$C$1:$D$2", true);
		assertEquals(2, chart.getSeriesCount());
		assertEquals("South", chart.getSeriesName(1));
		assertEquals("Sheet1!$D$2", chart.getSeriesYValueFormula(1));
		// under an empty corner over the names, the first column holds the categories, dates or numbers
		book.setText(0, 5, "Sales");
		for (int r = 1; r < 4; r++) {
			book.setEntry(r, 4, "1/" + r + "/2024");
			book.setNumber(r, 5, 10 * r);
		}
		chart.setLinkRange("Sheet1!$E$1:$F$4", false);
		assertEquals(1, chart.getSeriesCount());
		assertEquals("Sales", chart.getSeriesName(0));
		assertEquals("Sheet1!$E$2:$E$4", chart.getCategoryFormula());
	}

	/** A chart of a pivot takes its values from the pivot's own sheet, a series a data column and a value a data row. */
	@Test
	void aChartOfAPivotTakesThePivotsValues() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		String[][] list = { { "Region", "Product", "Qty" }, { "East", "Ink", "1200" }, { "West", "Pen", "500" } };
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				book.setEntry(0, r, c, list[r][c]);
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 2, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Product", pivot.getArea(BookPivotRange.column));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.getArea(BookPivotRange.data).getField(0).setNumberFormatting("#,##0");
		pivot.refresh();
		assertEquals("1,200", book.getText(1, 2, 1));
		book.setSheet(0);
		ChartShape chart = book.addChart(5, 1, 12, 8);
		chart.setPivotSource(pivot);
		assertEquals("{1200,0}", chart.getSeriesYValueFormula(0));
		assertEquals("{0,500}", chart.getSeriesYValueFormula(1));
		// one row field and one data field: one series of the rows
		BookPivotRange rows = book.addPivotRange(0, 0, 0, 2, 2, 1, 10, 0);
		rows.addField("Region", rows.getArea(BookPivotRange.row));
		rows.addField("Qty", rows.getArea(BookPivotRange.data));
		rows.refresh();
		book.setSheet(0);
		chart = book.addChart(15, 1, 22, 8);
		chart.setPivotSource(rows);
		assertEquals("{1200,500}", chart.getSeriesYValueFormula(0));
		assertEquals("{\"East\",\"West\"}", chart.getCategoryFormula());
	}

	/** A chart engine's own calls, which no WorkBook call makes. */
	@Test
	void aLookupOfNoDrawingLeavesTheChartFreeForAnotherThread() throws Exception {
		SheetFacade facade = new SheetFacade(null, null);
		assertThrows(XlsException.class, () -> facade.getShapeRotation((short) -1, 0));
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> facade.getKind());
	}

	/** A chart's page setup copied takes its header, footer, fit, headings and direction, and fits to the page on its own. */
	@Test
	void aCopiedChartPageSetupTakesItsSettingsAndFitsToThePageOnItsOwn() throws Exception {
		PageHandle page = new PageHandle(new SheetFacade(null, null).getHandleHost());
		page.header = "&CTitle";
		page.footer = "&P";
		page.fitToPage = true;
		page.printHeadings = true;
		page.setRightToLeft(true);
		PageHandle copy = (PageHandle) page.clone(null);
		assertEquals("&CTitle", copy.header);
		assertEquals("&P", copy.footer);
		assertTrue(copy.fitToPage && copy.printHeadings && copy.rightToLeft);
		copy.getSettings().setFitToPage(false);
		assertTrue(page.getSettings().isFitToPage());
	}

	@Test
	void xlsKeepsADrawnChartWhereItStands() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 1, "Sales");
		book.setNumber(1, 1, 10);
		book.setNumber(2, 1, 20);
		ChartShape chart = book.addChart(4, 1, 10, 15);
		chart.setLinkRange("Sheet1!$B$1:$B$3", false);
		chart.setChartType(ChartShape.Area);
		chart.setTitle("Drawn");
		chart.setMajorGridVisible(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		ChartShape kept = read.getChart(0);
		assertEquals(ChartShape.Area, kept.getChartType());
		assertEquals("Drawn", kept.getTitle());
		assertTrue(kept.isMajorGridVisible());
		assertEquals("Sales", kept.getSeriesName(0));
		assertEquals("Sheet1!$B$2:$B$3", kept.getSeriesYValueFormula(0));
		assertArrayEquals(new double[] { 4, 1, 10, 15 },
				new double[] { kept.getLeft(), kept.getTop(), kept.getRight(), kept.getBottom() });
	}

	@Test
	void xlsKeepsAValueAxisScale() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, 10 * r + 2);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$A$3", false);
		chart.setScaleValueRange(ChartShape.YAxis, 0, 1, 1000);
		chart.setAutoMinimumScale(ChartShape.YAxis, 0, false);
		chart.setAutoMaximumScale(ChartShape.YAxis, 0, false);
		chart.setLogScale(true);
		chart.setScaleMajorUnit(ChartShape.YAxis, 0, 10);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		com.selnotia.drawing.ValueScale scale = kept.getChartModel().getState().getAxis(ChartShape.YAxis, 0).getValueScale();
		assertTrue(kept.isLogScale() && !kept.isScaleMajorUnitAuto(ChartShape.YAxis, 0));
		assertArrayEquals(new double[] { 1, 1000, 10 }, new double[] { scale.getMin(), scale.getMax(),
				kept.getScaleMajorUnit(ChartShape.YAxis, 0) }, 1e-9);
	}

	@Test
	void xlsKeepsTheTypeOfEachSeriesOfACombinationChartAndTheGapOfItsColumns() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				book.setNumber(r, c, 10 * c + r + 1);
		ChartShape chart = book.addChart(4, 1, 10, 15);
		chart.setLinkRange("Sheet1!$A$1:$C$3", false);
		chart.setChartType(ChartShape.Combination);
		chart.setSeriesType(1, ChartShape.Line);
		chart.setGapWidthRatio(60);
		// the series after the first are drawn as lines, the columns of the first group as far apart as set
		for (ChartShape c : new ChartShape[] { chart, RoundTrip.xls(book).getChart(0), RoundTrip.xls(RoundTrip.xlsx(book)).getChart(0) })
			assertArrayEquals(new int[] { ChartShape.Combination, ChartShape.Column, ChartShape.Line, ChartShape.Line, 60 },
					new int[] { c.getChartType(), c.getSeriesType(0), c.getSeriesType(1), c.getSeriesType(2), c.getGapWidthRatio() });
	}

	@Test
	void xlsKeepsTheGapAndOverlapOfBars() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setChartType(ChartShape.Bar);
		chart.setGapWidthRatio(60);
		chart.setBarGapRatio(-20);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		assertArrayEquals(new int[] { 60, -20 }, new int[] { kept.getGapWidthRatio(), kept.getBarGapRatio() });
	}

	@Test
	void xlsKeepsAReversedCategoryAxisWhereAxisLabelsStandAndEveryHowManyCategories() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setAxisScaleReversed(ChartShape.XAxis, 0, true);
		chart.setTickLabelPosition(ChartShape.XAxis, 0, ChartShape.TickLabelPositionLow);
		chart.setTickLabelPosition(ChartShape.YAxis, 0, ChartShape.TickLabelPositionNone);
		chart.setAxisScaleLabelUnit(ChartShape.XAxis, 0, 2);
		chart.setAxisScaleTick(ChartShape.XAxis, 0, 3);
		chart.setCategoryScaleCrossBetween(false);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		assertTrue(kept.isAxisScaleReversed(ChartShape.XAxis, 0) && !kept.isCategoryScaleCrossBetween());
		assertArrayEquals(new int[] { ChartShape.TickLabelPositionLow, ChartShape.TickLabelPositionNone, 2, 3 },
				new int[] { kept.getTickLabelPosition(ChartShape.XAxis, 0), kept.getTickLabelPosition(ChartShape.YAxis, 0),
						kept.getAxisScaleLabelUnit(ChartShape.XAxis, 0), kept.getAxisScaleTick(ChartShape.XAxis, 0) });
	}

	@Test
	void xlsKeepsTheLinesAndFillsOfTheChartAreaPlotAreaLegendAxesAndGridlinesAndAHiddenAxis() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setLegendVisible(true);
		chart.setMajorGridVisible(ChartShape.YAxis, 0, true);
		chart.setAxisVisible(ChartShape.YAxis, 0, false);
		ChartFormat[] formats = { chart.getChartFormat(), chart.getPlotFormat(), chart.getLegendFormat(),
				chart.getAxisFormat(ChartShape.XAxis, 0), chart.getMajorGridFormat(ChartShape.YAxis, 0) };
		for (int i = 0; i < formats.length; i++) {
			formats[i].setSolid();
			formats[i].setForeColor(0x00FF00 + i);
			formats[i].setLineColor(0xFF0000 + i);
		}
		chart.setChartFormat(formats[0]);
		chart.setPlotFormat(formats[1]);
		chart.setLegendFormat(formats[2]);
		chart.setAxisFormat(ChartShape.XAxis, 0, formats[3]);
		chart.setMajorGridFormat(ChartShape.YAxis, 0, formats[4]);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		ChartFormat[] read = { kept.getChartFormat(), kept.getPlotFormat(), kept.getLegendFormat(), kept.getAxisFormat(ChartShape.XAxis, 0),
				kept.getMajorGridFormat(ChartShape.YAxis, 0) };
		// the lines of all, the fills of the areas
		for (int i = 0; i < read.length; i++)
			assertArrayEquals(new int[] { i < 3 ? 0x00FF00 + i : 0, 0xFF0000 + i }, new int[] { i < 3 ? read[i].getForeColor() & 0xFFFFFF : 0,
					read[i].getLineColor() & 0xFFFFFF });
		assertTrue(kept.isAxisVisible(ChartShape.XAxis, 0) && !kept.isAxisVisible(ChartShape.YAxis, 0));
	}

	@Test
	void xlsKeepsTheFillAndExplosionOfASliceOfItsOwn() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setChartType(ChartShape.Pie);
		ChartFormat slice = chart.getDataPointFormat(0, 1);
		slice.setSolid();
		slice.setForeColor(0xFF0000);
		chart.setDataPointFormat(0, 1, slice);
		chart.setPieExplosion(2, 25);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		assertArrayEquals(new int[] { 0xFF0000, 25, 0 }, new int[] { kept.getDataPointFormat(0, 1).getForeColor() & 0xFFFFFF,
				kept.getPieExplosion(2), kept.getPieExplosion(1) });
	}

	@Test
	void xlsKeepsTheTextOfAPointsDataLabel() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfTwoSeries(book);
		chart.setTitle("Title");
		chart.setDataLabelText(1, 2, "Best", false);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		assertArrayEquals(new String[] { "Title", "Best", null }, new String[] { kept.getTitle(), kept.getDataLabelText(1, 2),
				kept.getDataLabelText(0, 2) });
	}

	@Test
	void xlsKeepsTheCategoryTheValueAxisCrossesAt() throws Exception {
		WorkBook book = new WorkBook();
		ChartShape chart = chartOfOneSeries(book);
		chart.setAxisScaleCrosses(ChartShape.XAxis, 0, false, 2);
		ChartShape kept = RoundTrip.xls(book).getChart(0);
		assertTrue(!kept.isAxisScaleCrossAuto(ChartShape.XAxis, 0) && kept.getAxisScaleCrosses(ChartShape.XAxis, 0) == 2);
		chart.setAxisScaleCrossMax(ChartShape.XAxis, 0, true);
		assertTrue(RoundTrip.xls(book).getChart(0).isAxisScaleCrossMax(ChartShape.XAxis, 0));
	}

	/** Another program's file (LibreOffice's: a 3-D column chart over A1:A3 whose value axis has red gridlines). */
	@Test
	void anotherProgramsXlsChartIsReadWithItsSeriesOfNoNameWrittenAsNA() throws Exception {
		WorkBook book = new WorkBook();
		book.read(getClass().getResourceAsStream("/libreoffice-chart.xls"));
		assertEquals("Sheet1!$A$1:$A$3", book.getChart(0).getSeriesYValueFormula(0));
		// the walls' line and fill (AxisLine 3), after the gridlines', are not taken for theirs
		ChartFormat grid = book.getChart(0).getMajorGridFormat(ChartShape.YAxis, 0);
		assertTrue(!grid.isLineNone() && (grid.getLineColor() & 0xFFFFFF) == 0xFF0000);
	}

	@Test
	void xlsbKeepsChartsAndFormControlsInTheDrawingPartsOfItsSheets() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		ChartShape chart = book.addChart(2, 1, 8, 15);
		chart.setLinkRange("Sheet1!$A$1:$A$2", false);
		chart.setTitle("Binary");
		book.addFormControl(2, 16, 4, 17, FormControlShape.CheckBox).setText("Tick");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		WorkBook read = new WorkBook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("Binary", read.getChart(0).getTitle());
		assertEquals("Sheet1!$A$1:$A$2", read.getChart(0).getSeriesYValueFormula(0));
		assertEquals("Tick", read.getFormControl(FormControlShape.CheckBox, 0).getText());
	}

	@Test
	void aChartSheetKeepsItsChartThroughXlsAndItsPageSetupThroughXlsxAndXlsb() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			book.setNumber(r, 0, r + 1);
		book.insertSheets(1, 1);
		ChartShape chart = book.addChartSheet(1);
		chart.setLinkRange("Sheet1!$A$1:$A$3", false);
		chart.setChartType(ChartShape.Line);
		chart.setTitle("On its own");
		chart.setAxisTitle(ChartShape.YAxis, 0, "Amount");
		chart.setLegendVisible(true);
		chart.setLegendPosition(ChartShape.LegendPlacementLeft);
		book.setSheet(1);
		book.setPrintHeader("Chart page");
		book.setPrintLandscape(true);

		WorkBook read = RoundTrip.xlsx(book), xlsb = RoundTrip.xlsb(book);
		for (WorkBook kept : new WorkBook[] { read, xlsb }) {
			kept.setSheet(1);
			assertEquals("Chart page", kept.getPrintHeader());
			assertTrue(kept.isPrintLandscape());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		WorkBook xls = new WorkBook();
		xls.read(new ByteArrayInputStream(out.toByteArray()));
		xls.setSheet(1);
		for (WorkBook kept : new WorkBook[] { read, xls, xlsb }) {
			// still a chart sheet, as XLSX writes it
			ByteArrayOutputStream again = new ByteArrayOutputStream();
			kept.writeXLSX(again);
			assertTrue(RoundTrip.part(again.toByteArray(), "xl/chartsheets/sheet2.xml") != null);
			assertEquals(1, kept.getChartCount());
			ChartShape c = kept.getChart(0);
			assertEquals(ChartShape.Line, c.getChartType());
			assertEquals("On its own", c.getTitle());
			assertEquals("Amount", c.getAxisTitle(ChartShape.YAxis, 0));
			assertEquals(ChartShape.LegendPlacementLeft, c.getLegendPosition());
			assertEquals("Series1", c.getSeriesName(0));
			assertEquals("Sheet1!$A$1:$A$3", c.getSeriesYValueFormula(0));
		}
	}

	/** A chart added without data leaves an XLSX or XLSB file that reads back, cells and chart. */
	@Test
	void aChartWithoutDataIsReadBack() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 7);
		book.addChart(1, 1, 5, 8);
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsb(book) }) {
			assertEquals(1, read.getChartCount());
			assertEquals(7, read.getNumber(0, 0));
		}
	}
}
