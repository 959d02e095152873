package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableStyleElement;

/**
 * Jobs 4 (XLSX files) and 6 (SpreadsheetML XML), through WorkBook: a book written, read into a
 * new WorkBook and compared; what each format keeps besides the cells (the sheet's window, hidden
 * sheets, hyperlinks, comments, pictures, charts, document properties).
 */
class FilesXmlTest {

	/** Two sheets: values, formulas (one across sheets), a name, formats, row and column settings. */
	private static WorkBook sampleBook() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(0, "Data");
		book.setSheetName(1, "Rates");
		book.setNumber(1, 0, 1, 0.25);
		book.setSheet(0);
		book.setNumber(0, 0, 1234.5678);
		book.setNumber(1, 0, 2);
		book.setText(2, 0, "hello");
		book.setFormula(3, 0, "SUM(A1:A2)*Rates!B1");
		book.setFormula(4, 0, "A3&\" world\"");
		book.setDefinedName("Total", "Data!$A$4");
		// an add-in function, whose name the book keeps as a name without formula
		book.setFormula(4, 1, "EDATE(40000,1)");
		RangeStyle first = book.getRangeStyle(0, 0, 0, 0);
		first.setCustomFormat("#,##0.00");
		first.setFontBold(true);
		book.setRangeStyle(first, 0, 0, 0, 0);
		RangeStyle fill = book.getRangeStyle(2, 0, 2, 0);
		fill.setPattern(RangeStyle.PatternSolid);
		fill.setPatternFG(0xFF0000);
		fill.setWordWrap(true);
		fill.setFontItalic(true);
		fill.setFontColor(0x0000FF);
		book.setRangeStyle(fill, 2, 0, 2, 0);
		book.setColWidth(1, 5000);
		book.setRowHeight(2, 600);
		RangeStyle merge = book.getRangeStyle(5, 5, 6, 7);
		merge.setMergeCells(true);
		book.setRangeStyle(merge, 5, 5, 6, 7);
		return book;
	}

	/** What sampleBook put in, as a book read from a file must give it back. */
	private static void assertSample(WorkBook book) throws Exception {
		assertEquals(2, book.getNumSheets());
		assertEquals("Data", book.getSheetName(0));
		assertEquals("Rates", book.getSheetName(1));
		book.setSheet(0);
		assertEquals("1,234.57", book.getFormattedText(0, 0));
		assertEquals("hello", book.getText(2, 0));
		assertEquals("=SUM(A1:A2)*Rates!B1", book.getFormula(3, 0));
		assertEquals(309.14195, book.getNumber(3, 0), 1e-9);
		assertEquals("hello world", book.getText(4, 0));
		assertEquals("Data!$A$4", book.getDefinedName("Total"));
		assertEquals("=EDATE(40000,1)", book.getFormula(4, 1));
		assertEquals(40031, book.getNumber(4, 1));
		RangeStyle first = book.getRangeStyle(0, 0, 0, 0);
		assertEquals("#,##0.00", first.getCustomFormat());
		assertTrue(first.getFontBold());
		assertFalse(book.getRangeStyle(1, 0, 1, 0).getFontBold());
		RangeStyle fill = book.getRangeStyle(2, 0, 2, 0);
		assertEquals(RangeStyle.PatternSolid, fill.getPattern());
		assertEquals(0xFF0000, fill.getPatternFG());
		assertTrue(fill.isWordWrap());
		assertTrue(fill.getFontItalic());
		assertEquals(0x0000FF, fill.getFontColor());
		assertEquals(600, book.getRowHeight(2));
		assertTrue(book.getRangeStyle(5, 5, 6, 7).getMergeCells());
	}

	@Test
	void xlsxFileRoundTripsCellsFormulasFormatsSheetsAndNames() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().writeXLSX(out);
		// a zip package of the spreadsheet parts
		for (String name : new String[] { "[Content_Types].xml", "_rels/.rels", "xl/workbook.xml", "xl/_rels/workbook.xml.rels",
				"xl/worksheets/sheet1.xml", "xl/worksheets/sheet2.xml", "xl/styles.xml", "xl/sharedStrings.xml", "docProps/core.xml" })
			assertNotNull(RoundTrip.part(out.toByteArray(), name), name);
		assertFalse(RoundTrip.part(out.toByteArray(), "xl/workbook.xml").contains("EDATE"), "an add-in function is no defined name");
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertSample(read);
		assertEquals(5000, read.getColWidth(1));
		// the formula is the engine's, not a value kept from the file
		read.setNumber(1, 0, 1, 0.5);
		read.recalc();
		assertEquals(618.2839, read.getNumber(0, 3, 0), 1e-9);
	}

	@Test
	void xlsxReadInStaxModeGivesTheSameBook() throws Exception {
		WorkBook book = sampleBook();
		book.setArrayFormula(0, 2, 1, 2, "A1:A2*2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// the streaming reader (WorkbookReader2) in place of the document one
		WorkBook read = new WorkBook();
		read.setXMLStaxMode(true);
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(0, read.getSheet());
		assertSample(read);
		assertEquals("{=A1:A2*2}", read.getFormula(1, 2));
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/styles.xml", "wrapText=\"1\"", "wrapText=\"0\" shrinkToFit=\"false\"")));
		assertFalse(read.getRangeStyle(2, 0, 2, 0).isWordWrap());
	}

	@Test
	void aTablesFilterReadInStaxModeIsWrittenAsXmlAgain() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Name");
		book.setText(1, 0, "A&B");
		book.addTable("Sales", 0, 0, 1, 0, TableBuiltInStyles.TableStyleMedium9);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// the filter of another program, kept as its XML
		byte[] pkg = RoundTrip.replaced(out.toByteArray(), "xl/tables/table1.xml", "<autoFilter ref=\"A1:A2\"/>",
				"<autoFilter ref=\"A1:A2\"><filterColumn colId=\"0\"><filters><filter val=\"A&amp;B\"/></filters></filterColumn>"
						+ "<extLst><ext uri=\"{0}\" xmlns:n=\"urn:notes\"><n:note>Q1 &amp; Q2 </n:note><n:note> </n:note></ext></extLst></autoFilter>");
		WorkBook read = new WorkBook();
		read.setXMLStaxMode(true);
		read.readXLSX(new ByteArrayInputStream(pkg));
		assertEquals("Sales", RoundTrip.xlsx(read).getTable(1, 0).getName());
		// its text as it stands, spaces and all
		out.reset();
		read.writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/tables/table1.xml").contains(">Q1 &amp; Q2 </n:note><n:note xmlns:n=\"urn:notes\"> </n:note>"));
	}

	@Test
	void xlsxReadInStaxModeKeepsPageSetupViewRowsFormatsAndProtection() throws Exception {
		WorkBook book = new WorkBook();
		for (int row = 0; row < 6; row++)
			book.setNumber(row, 0, row);
		book.setPrintHeader("&Chead");
		book.setPrintFooter("&Rfoot");
		book.setPrintRowColHeading(true);
		book.setSelection(0, 0, 5, 0);
		book.autoFilter();
		book.freezePanes(0, 0, 1, 1, false);
		book.setSelection("A3:A5");
		ConditionFormat solid = book.CreateConditionFormat();
		solid.setType(ConditionFormat.eTypeFormula);
		solid.setFormula1("A3>2", 2, 0);
		RangeStyle fill = solid.getRangeStyle();
		fill.setPattern(RangeStyle.PatternSolid);
		fill.setPatternFG(0x00FF00);
		solid.setRangeStyle(fill);
		book.setConditionalFormats(new ConditionFormat[] { solid });
		book.setRowHeight(1, 600);
		book.setRowOutlineLevel(2, 3, 2, false);
		book.addComment(2, 0, "note", "Ann");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook read = new WorkBook();
		read.setXMLStaxMode(true);
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("&Chead &Rfoot true", read.getPrintHeader() + " " + read.getPrintFooter() + " " + read.isPrintRowColHeading());
		assertEquals("A3:A5", read.getSelection().toString());
		assertEquals(0x00FF00, read.getConditionalFormats()[0].getRangeStyle().getPatternFG());
		// a row of its own height is shown; the rows of the outline keep their level
		assertEquals("false 600 2", read.isRowHidden(1) + " " + read.getRowHeight(1) + " " + read.getRowOutlineLevel(3));
		// a cell read keeps its value under its comment when SpreadsheetML is written
		read.writeXML(new ByteArrayOutputStream());
		assertEquals(2, read.getNumber(2, 0));
		// written again: the filter and the frozen panes are there
		out.reset();
		read.writeXLSX(out);
		String sheet = RoundTrip.part(out.toByteArray(), "xl/worksheets/sheet1.xml");
		assertTrue(sheet.contains("<autoFilter ref=\"A1:A6\"") && sheet.contains("state=\"frozen\""), sheet);
		// the book stays protected by its password
		assertThrows(Exception.class, () -> read.setBookProtection(false, 0, "wrong"));
	}

	@Test
	void xlsxOfAnotherProgramWithWrapTextOffWrapsNoText() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().writeXLSX(out);
		// other programs write the alignment's flags that are off as 0
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/styles.xml", "wrapText=\"1\"", "wrapText=\"0\" shrinkToFit=\"false\"")));
		assertFalse(read.getRangeStyle(2, 0, 2, 0).isWordWrap());
	}

	@Test
	void xlsxOfAnotherProgramWithInlineStringsKeepsTheirText() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "shared");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// a text written in its cell (t="inlineStr") as one t, without runs
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/worksheets/sheet1.xml",
				"<c r=\"A1\" t=\"s\"><v>0</v></c>", "<c r=\"A1\" t=\"inlineStr\"><is><t>inline</t></is></c>")));
		assertEquals("inline", read.getText(0, 0));
	}

	@Test
	void xlsxOfAnotherProgramWithIsoDatesReadsThemAsTheirSerialNumbers() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// a date in its cell as ISO 8601 (t="d"); the cells after it are read too
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/worksheets/sheet1.xml",
				"<c r=\"A1\"><v>1</v></c>", "<c r=\"A1\" t=\"d\"><v>2021-03-04T12:00:00</v></c>")));
		assertEquals(44259.5, read.getNumber(0, 0));
		assertEquals(2, read.getNumber(1, 0));
	}

	@Test
	void xlsxOfAnotherProgramWithoutCellReferencesPutsEachCellAfterTheOneBefore() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a");
		book.setNumber(0, 1, 2);
		book.setNumber(1, 1, 3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// r is optional on rows and cells
		byte[] pkg = RoundTrip.replaced(out.toByteArray(), "xl/worksheets/sheet1.xml", "<c r=\"B1\">", "<c>");
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(pkg, "xl/worksheets/sheet1.xml", "<row r=\"2\">", "<row>")));
		assertEquals("a", read.getText(0, 0));
		assertEquals(2, read.getNumber(0, 1));
		assertEquals(3, read.getNumber(1, 1));
	}

	@Test
	void xlsxAndSpreadsheetMlKeepTheCharactersXmlCannotHold() throws Exception {
		WorkBook book = new WorkBook();
		// a control character, a CR (XML reads it as a line feed), a text that reads as such a character's escape
		String[] texts = { "a\u0001b", "line\r\nnext", "_x0041_" };
		for (int i = 0; i < texts.length; i++)
			book.setText(i, 0, texts[i]);
		book.addComment(0, 1, "note\u0002", "An\u0003n");
		// a formula's text value, and a line break in an attribute (XML reads it as a space)
		book.setFormula(3, 0, "A1");
		DataValidation rule = book.CreateDataValidation();
		rule.setType(1);
		rule.setFormula1("1");
		rule.setFormula2("5");
		rule.setPromtBoxText("line\nnext");
		book.setDataValidationForCell(4, 0, rule);
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xml(book) }) {
			for (int i = 0; i < texts.length; i++)
				assertEquals(texts[i], read.getText(i, 0));
			assertEquals(texts[0], read.getText(3, 0));
			assertEquals("line\nnext", read.getValidation(4, 0).getPromtBoxText());
			assertEquals("note\u0002 An\u0003n", read.getComment(0).getText() + " " + read.getComment(0).getAuthor());
		}
	}

	@Test
	void spreadsheetMlRoundTripsCellsFormulasFormatsSheetsAndNames() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().writeXML(out);
		assertFalse(out.toString("UTF-8").contains("\"EDATE\""), "an add-in function is no named range");
		WorkBook read = new WorkBook();
		read.readXML(new ByteArrayInputStream(out.toByteArray()));
		assertSample(read);
		// widths are kept in points, to the pixel
		assertEquals(5000, read.getColWidth(1), 40);
		// the first half of the file, as a copy or a download broken off leaves it, fails to read
		assertThrows(Exception.class, () -> new WorkBook().readXML(new ByteArrayInputStream(out.toByteArray(), 0, out.size() / 2)));
	}

	@Test
	void aBookReadFromSpreadsheetMlIsWrittenToXlsAndXlsx() throws Exception {
		WorkBook read = RoundTrip.xml(sampleBook());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		read.write(out);
		WorkBook xls = new WorkBook();
		xls.read(new ByteArrayInputStream(out.toByteArray()));
		assertSample(xls);
		assertSample(RoundTrip.xlsx(read));
	}

	@Test
	void aBookReadFromXlsxKeepsItsFillAndBorderColorsInSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		style.setPattern(RangeStyle.PatternSolid);
		style.setPatternFG(0xDAE3F3);
		style.setBottomBorder(RangeStyle.BorderThin);
		book.setRangeStyle(style, 0, 0, 0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// the automatic color as other programs write it, by its index
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/styles.xml", "<color rgb=\"FF000000\"/></bottom>", "<color indexed=\"64\"/></bottom>")));
		RangeStyle kept = RoundTrip.xml(read).getRangeStyle(0, 0, 0, 0);
		// not the palette's nearest (0xCCCCFF), not blue
		assertEquals(0xDAE3F3, kept.getPatternFG());
		assertEquals(0, kept.getBottomBorderColor());
	}

	/** A sheet with its window set, a hidden sheet, and document properties. */
	private static WorkBook windowBook() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setSheet(0);
		book.setText(0, 0, "x");
		book.freezePanes(0, 0, 1, 2, false);
		book.setShowGridLines(false);
		book.setViewScale(150);
		book.setSheetTabColor(Color.RED);
		book.setRowOutlineLevel(2, 3, 1, false);
		book.setSheet(1);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		book.setSheet(0);
		DocumentBuiltInProperties props = book.getBuiltInDocumentProperties();
		props.setTitle("Quarterly");
		props.setSubject("Sales");
		props.setCompany("Acme");
		props.setLastSaveDate(new java.util.Date(1710000000000L));
		props.setLastPrinted(new java.util.Date(1690000000000L));
		DocumentCustomProperties custom = book.getCustomDocumentProperties();
		custom.setPropertyValue("Project code", "A-1");
		custom.setPropertyValue("Count", 5);
		custom.setPropertyValue("Done", Boolean.TRUE);
		custom.setPropertyValue("Due", new java.util.Date(1700000000000L));
		return book;
	}

	private static void assertWindow(WorkBook read, boolean outline) throws Exception {
		read.setSheet(0);
		assertFalse(read.isShowGridLines());
		assertEquals(150, read.getViewScale());
		assertEquals(0xFF0000, read.getSheetTabColor());
		if (outline)
			assertEquals(1, read.getRowOutlineLevel(2));
		read.setSheet(1);
		assertEquals(WorkBook.SheetStateHidden, read.getHiddenState());
		read.setSheet(2);
		assertEquals(WorkBook.SheetStateShown, read.getHiddenState());
		DocumentBuiltInProperties props = read.getBuiltInDocumentProperties();
		assertEquals("Quarterly", props.getTitle());
		assertEquals("Sales", props.getSubject());
		assertEquals("Acme", props.getCompany());
		assertEquals(1710000000000L, props.getLastSaveDate().getTime());
		assertEquals(1690000000000L, props.getLastPrinted().getTime());
		DocumentCustomProperties custom = read.getCustomDocumentProperties();
		assertEquals("A-1 5 true", custom.getPropertyValue("Project code") + " " + custom.getPropertyValue("Count") + " " + custom.getPropertyValue("Done"));
		assertEquals(1700000000000L, ((java.util.Date) custom.getPropertyValue("Due")).getTime());
	}

	@Test
	void xlsxKeepsTheWindowHiddenSheetsOutlinesAndDocumentProperties() throws Exception {
		WorkBook book = windowBook();
		book.setSummaryRowsBeforeDetail(true);
		book.setSummaryColsBeforeDetail(true);
		book.setShowHScrollBar((short) 0);
		book.setShowVScrollBar((short) 0);
		WorkBook read = RoundTrip.xlsx(book);
		assertWindow(read, true);
		assertEquals(0, read.getShowHScrollBar());
		assertEquals(0, read.getShowVScrollBar());
		read.setSheet(0);
		assertTrue(read.isSummaryRowsBeforeDetail());
		assertTrue(read.isSummaryColsBeforeDetail());
		read.setSheet(2);
		assertFalse(read.isSummaryRowsBeforeDetail());
	}

	/** The document's dates are UTC in the file where the clock is not; a cell's time keeps its milliseconds. */
	@Test
	void spreadsheetMlKeepsTheWindowHiddenSheetsAndDocumentProperties() throws Exception {
		WorkBook book = windowBook();
		book.setNumber(5, 0, 0.999988);
		RangeStyle time = book.getRangeStyle(5, 0, 5, 0);
		time.setCustomFormat("h:mm:ss");
		book.setRangeStyle(time, 5, 0, 5, 0);
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			book.writeXML(out);
			assertTrue(out.toString("UTF-8").contains("<o:LastSaved>2024-03-09T16:00:00Z</o:LastSaved>"));
			WorkBook read = RoundTrip.xml(book);
			assertWindow(read, false);
			// the file's <Version> is the version of the application that wrote it, not its name
			assertNull(read.getBuiltInDocumentProperties().getApplicationName());
			read.setSheet(0);
			assertEquals("23:59:59", read.getFormattedText(5, 0));
			// a book told to read no document properties reads none
			WorkBook without = new WorkBook();
			without.setDocPropParsing(false);
			without.readXML(new ByteArrayInputStream(out.toByteArray()));
			assertNull(without.getBuiltInDocumentProperties().getTitle());
			assertNull(without.getCustomDocumentProperties().getPropertyValue("Count"));
			assertEquals("23:59:59", without.getFormattedText(5, 0));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	void spreadsheetMlWritesASheetsHiddenGridlinesOnce() throws Exception {
		WorkBook book = new WorkBook();
		book.setShowGridLines(false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXML(out);
		assertEquals(2, out.toString("UTF-8").split("DoNotDisplayGridlines").length);
		assertFalse(RoundTrip.xml(book).isShowGridLines());
	}

	/** A book told to leave out cells with no value (setIgnoreEmptyCellsInParsing) does so from each file, values kept. */
	@Test
	void blankCellsAreLeftOutOfEachFileWhenTheBookSaysSo() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		RangeStyle fill = book.getRangeStyle(1, 1, 1, 1);
		fill.setPattern(RangeStyle.PatternSolid);
		book.setRangeStyle(fill, 1, 1, 1, 1);
		ByteArrayOutputStream[] out = { new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream(), new ByteArrayOutputStream() };
		book.write(out[0]);
		book.writeXLSX(out[1]);
		book.writeXLSB(out[2]);
		book.writeXML(out[3]);
		for (int i = 0; i < out.length; i++) {
			WorkBook read = new WorkBook();
			read.setIgnoreEmptyCellsInParsing(true);
			ByteArrayInputStream in = new ByteArrayInputStream(out[i].toByteArray());
			if (i == 0)
				read.read(in);
			else if (i == 1)
				read.readXLSX(in);
			else if (i == 2)
				read.readXLSB(in);
			else
				read.readXML(in);
			assertEquals(1, read.getNumber(0, 0), 0, "file " + i);
			assertEquals(RangeStyle.PatternNull, read.getRangeStyle(1, 1, 1, 1).getPattern(), "file " + i);
		}
	}

	/** A hidden first sheet is read back hidden, with the sheets after it (no other sheet was read yet). */
	@Test
	void spreadsheetMlReadsAHiddenFirstSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetHidden(WorkBook.SheetStateVeryHidden);
		book.setSheet(1);
		book.setText(0, 0, "after");
		WorkBook read = RoundTrip.xml(book);
		assertEquals(2, read.getNumSheets());
		read.setSheet(0);
		assertEquals(WorkBook.SheetStateVeryHidden, read.getHiddenState());
		assertEquals("after", read.getText(1, 0, 0));
	}

	/**
	 * The number formats the spreadsheet writes to SpreadsheetML by their names are read as those formats, not as codes,
	 * and a style with a parent (a named style) takes what the parent has.
	 */
	@Test
	void spreadsheetMlReadsTheSpreadsheetsNamedNumberFormatsAndParentStyles() throws Exception {
		String[] names = { "Currency", "General Number", "Scientific", "Yes/No" };
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
				+ " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Styles>");
		for (int i = 0; i < names.length; i++)
			xml.append("<Style ss:ID=\"s").append(i).append("\"><NumberFormat ss:Format=\"").append(names[i]).append("\"/></Style>");
		xml.append("<Style ss:ID=\"s4\" ss:Parent=\"s2\"><Font ss:Bold=\"1\"/></Style>");
		xml.append("</Styles><Worksheet ss:Name=\"Sheet1\"><Table>");
		for (int i = 0; i <= names.length; i++)
			xml.append("<Row><Cell ss:StyleID=\"s").append(i).append("\"><Data ss:Type=\"Number\">1234.5</Data></Cell></Row>");
		WorkBook read = new WorkBook();
		read.readXML(new ByteArrayInputStream(xml.append("</Table></Worksheet></Workbook>").toString().getBytes("UTF-8")));
		assertEquals("$1,234.50 ", read.getFormattedText(0, 0));
		assertEquals("1234.5", read.getFormattedText(1, 0));
		assertEquals("1.23E+03", read.getFormattedText(2, 0));
		assertEquals("Yes", read.getFormattedText(3, 0));
		assertEquals("1.23E+03", read.getFormattedText(4, 0));
		assertTrue(read.getRangeStyle(4, 0, 4, 0).getFontBold());
		assertFalse(read.getRangeStyle(2, 0, 2, 0).getFontBold());
	}

	/** A child style's font changes only what it gives of its parent's; a cell of a style the file lacks is read; a portrait page stays so. */
	@Test
	void spreadsheetMlReadsAChildStylesFontOverItsParentsAndACellOfAStyleNotDefined() throws Exception {
		String xml = "<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
				+ " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\"><Styles>"
				+ "<Style ss:ID=\"p\" ss:Name=\"Heading\"><Font ss:Bold=\"1\" ss:Size=\"14\"/></Style>"
				+ "<Style ss:ID=\"c\" ss:Parent=\"p\"><Font ss:Italic=\"1\"/></Style>"
				+ "</Styles><Worksheet ss:Name=\"Sheet1\"><Table><Row>"
				+ "<Cell ss:StyleID=\"c\"><Data ss:Type=\"String\">child</Data></Cell>"
				+ "<Cell ss:StyleID=\"missing\"><Data ss:Type=\"String\">kept</Data></Cell></Row></Table>"
				+ "<WorksheetOptions xmlns=\"urn:schemas-microsoft-com:office:excel\"><PageSetup><Layout x:Orientation=\"Portrait\"/></PageSetup></WorksheetOptions>"
				+ "</Worksheet></Workbook>";
		WorkBook read = new WorkBook();
		read.readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		RangeStyle child = read.getRangeStyle(0, 0, 0, 0);
		assertTrue(child.getFontBold() && child.getFontItalic());
		assertEquals("kept", read.getText(0, 1));
		assertFalse(read.isPrintLandscape());
	}

	/** In a SpreadsheetML rich text, the text after an inner tag keeps the outer tag's bold. */
	@Test
	void spreadsheetMlRichTextKeepsTheOuterBoldAfterAnInnerTag() throws Exception {
		String xml = "<?xml version=\"1.0\"?><Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\""
				+ " xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\"><Styles><Style ss:ID=\"Default\" ss:Name=\"Normal\"/></Styles>"
				+ "<Worksheet ss:Name=\"Sheet1\"><Table><Row><Cell ss:StyleID=\"Default\"><ss:Data ss:Type=\"String\" xmlns=\"http://www.w3.org/TR/REC-html40\">"
				+ "<B>bo<I>it</I>still</B>plain</ss:Data></Cell></Row></Table></Worksheet></Workbook>";
		WorkBook read = new WorkBook();
		read.readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals("boitstillplain", read.getText(0, 0));
		String fonts = "";
		for (int[] run : new int[][] { { 0, 2 }, { 2, 4 }, { 4, 9 }, { 9, 14 } }) {
			read.setSelection(0, 0, 0, 0);
			read.setTextSelection(run[0], run[1]);
			RangeStyle style = read.getRangeStyle();
			fonts += (style.getFontBold() ? "b" : "-") + (style.getFontItalic() ? "i " : "- ");
		}
		assertEquals("b- bi b- -- ", fonts);
	}

	/** A condition on a deleted sheet's cell (B1>#REF!$A$2 in the file) is read as #REF!, the sheets after it kept. */
	@Test
	void aConditionOnADeletedSheetIsReadBack() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeFormula);
		cf.setFormula1("B1>Sheet2!$A$2", 0, 1);
		book.setSelection(0, 1, 4, 1);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		book.deleteSheets(1, 1);
		for (WorkBook read : new WorkBook[] { RoundTrip.xml(book), RoundTrip.xlsx(book) }) {
			assertEquals(2, read.getNumSheets());
			read.setSheet(0);
			read.setSelection(0, 1, 0, 1);
			assertEquals("B1>#REF!", read.getConditionalFormats()[0].getFormula1(0, 1));
		}
	}

	/** A validation listing a later sheet's cells is read once that sheet is there: its formula failed and ended the reading. */
	@Test
	void spreadsheetMlReadsAValidationListOnALaterSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(1, "Lists");
		book.setText(1, 0, 0, "Red");
		book.setSheet(0);
		book.setSelection(0, 0, 0, 0);
		DataValidation list = book.CreateDataValidation();
		list.setType(DataValidation.eUser);
		list.setFormula1("Lists!$A$1:$A$3");
		book.setDataValidation(list);
		WorkBook read = RoundTrip.xml(book);
		assertEquals(2, read.getNumSheets());
		assertEquals("Red", read.getText(1, 0, 0));
		read.setSheet(0);
		assertEquals("Lists!$A$1:$A$3", read.getValidation(0, 0).getFormula1());
	}

	private static byte[] png() throws Exception {
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		image.setRGB(1, 1, 0xFF0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	void xlsxKeepsHyperlinksCommentsPicturesAndCharts() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 4; r++) {
			book.setText(r + 1, 0, "Cat" + r);
			book.setNumber(r + 1, 1, r * 10 + 3);
		}
		book.setText(0, 1, "Value");
		book.addHyperlink(0, 3, 0, 3, "http://example.com/", HyperLink.kURLAbs, null);
		// files by a path from the root and by a drive's path
		book.addHyperlink(1, 3, 1, 3, "/tmp/report-2024.txt", HyperLink.kFileAbs, null);
		book.addHyperlink(2, 3, 2, 3, "C:\\docs\\report.xls", HyperLink.kFileAbs, null);
		book.addComment(2, 2, "a note", "Ann");
		byte[] picture = png();
		book.addPicture(4, 4, 6, 8, picture);
		ChartShape chart = book.addChart(5, 10, 10, 20);
		chart.setLinkRange("Sheet1!$A$1:$B$5", false);
		chart.setTitle("Sales");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/worksheets/_rels/sheet1.xml.rels").contains("\"file:///tmp/report-2024.txt\""));
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		HyperLink link = read.getHyperlink(0, 3);
		assertNotNull(link);
		assertEquals("http://example.com/", link.getLinkURLString());
		assertEquals("/tmp/report-2024.txt", read.getHyperlink(1, 3).getLinkURLString());
		assertEquals("C:\\docs\\report.xls", read.getHyperlink(2, 3).getLinkURLString());
		assertEquals(HyperLink.kFileAbs, read.getHyperlink(1, 3).getType());
		assertEquals(1, read.getCommentCount());
		CommentShape comment = read.getComment(0);
		assertEquals("a note", comment.getText());
		assertEquals("Ann", comment.getAuthor());
		assertEquals(2, comment.getRow());
		assertEquals(2, comment.getCol());
		assertEquals(1, read.getPictureCount());
		assertArrayEquals(picture, read.getPictureData(0));
		assertEquals(1, read.getChartCount());
		assertEquals("Sales", read.getChart(0).getTitle());
		assertEquals(1, read.getChart(0).getSeriesCount());
	}

	@Test
	void xlsxKeepsFormControlsAndWhereObjectsStand() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "x");
		book.addFormControl(1, 9, 3, 10, FormControlShape.CheckBox);
		book.addFormControl(2, 12, 4, 14, FormControlShape.CombBox);
		book.addPicture(4.5, 4.25, 6, 8.75, png());

		WorkBook read = RoundTrip.xlsx(book);
		FormControlShape box = read.getFormControl(FormControlShape.CheckBox, 0);
		assertArrayEquals(new double[] { 1, 9, 3, 10 },
				new double[] { box.getLeft(), box.getTop(), box.getRight(), box.getBottom() });
		FormControlShape combo = read.getFormControl(FormControlShape.CombBox, 0);
		assertArrayEquals(new double[] { 2, 12, 4, 14 },
				new double[] { combo.getLeft(), combo.getTop(), combo.getRight(), combo.getBottom() });
		// and where the book read is saved again
		for (PictureShape picture : new PictureShape[] { read.getPictureShape(0), RoundTrip.xlsx(read).getPictureShape(0) })
			assertArrayEquals(new double[] { 4.5, 4.25, 6, 8.75 },
					new double[] { picture.getLeft(), picture.getTop(), picture.getRight(), picture.getBottom() });
	}

	@Test
	void aCheckBoxsLabelWithMarkupCharactersGoesThroughXlsx() throws Exception {
		WorkBook book = new WorkBook();
		book.addFormControl(1, 1, 3, 2, FormControlShape.CheckBox).setText("Fish & <chips>");
		assertEquals("Fish & <chips>", RoundTrip.xlsx(book).getFormControl(FormControlShape.CheckBox, 0).getText());
	}

	@Test
	void xlsxKeepsAutoShapesAndTextBoxes() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "x");
		book.addAutoShape(1, 1, 3, 3, AutoShape.Rectangle);
		book.addAutoShape(1, 4, 3, 6, AutoShape.Oval);
		book.addAutoShape(1, 7, 3, 9, AutoShape.Line);
		book.addAutoShape(1, 10, 3, 12, AutoShape.TextBox).setText("boxed");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		out.reset();
		// written again from what was read: the shapes were kept
		read.writeXLSX(out);
		String drawing = RoundTrip.part(out.toByteArray(), "xl/drawings/drawing1.xml");
		assertNotNull(drawing);
		assertTrue(drawing.contains("prst=\"rect\""), drawing);
		assertTrue(drawing.contains("prst=\"ellipse\""), drawing);
		assertTrue(drawing.contains("prst=\"line\""), drawing);
		assertTrue(drawing.contains("boxed"), drawing);
		assertEquals(4, drawing.split("<xdr:twoCellAnchor").length - 1);
	}

	@Test
	void aLineBreakBetweenTheRunsOfATextBoxReadFromXlsxStaysThere() throws Exception {
		WorkBook book = new WorkBook();
		book.addAutoShape(1, 1, 4, 8, AutoShape.TextBox).setText("abcd");
		String drawing = RoundTrip.partWrittenAgain(book, "xl/drawings/drawing1.xml",
				"<a:r><a:t>abcd</a:t></a:r>", "<a:r><a:t>ab</a:t></a:r><a:br/><a:r><a:t>cd</a:t></a:r>");
		assertTrue(drawing.replaceAll("<[^>]*>", "").contains("ab\ncd"), drawing);
	}

	/**
	 * Booleans stay booleans; a name stands for its range of another sheet, not for the cell in the row of a formula
	 * using it; a name of a name written after it, and one over sheets (read before the sheets), come back once each.
	 */
	@Test
	void spreadsheetMlKeepsBooleansAndNamesOfOtherSheets() throws Exception {
		WorkBook book = new WorkBook();
		book.setEntry(0, 0, "TRUE");
		book.setEntry(1, 0, "FALSE");
		book.setNumSheets(2);
		for (int i = 0; i < 5; i++)
			book.setNumber(1, i, 0, i + 1);
		book.setDefinedName("Rates", "Sheet2!$A$1:$A$5");
		book.setFormula(2, 1, "SUM(Rates)");
		book.setDefinedName("Double", "Total*2");
		book.setDefinedName("Total", "SUM(Sheet1:Sheet2!$B$3)");
		book.setFormula(0, 2, "Double");
		// names of a sheet read in the file's order: one of a name before it keeps that name's sheet
		book.setDefinedName("Sheet2!Step", "Sheet2!$A$5");
		for (char c = 'a'; c < 'f'; c++)
			book.setDefinedName("Sheet2!Step" + c, "Sheet2!Step" + (c == 'a' ? "" : (char) (c - 1)) + "*2");
		WorkBook read = RoundTrip.xml(book);
		assertEquals(WorkBook.TypeLogical, read.getType(0, 0));
		assertEquals("TRUE FALSE", read.getText(0, 0) + " " + read.getText(1, 0));
		assertEquals(15, read.getNumber(2, 1));
		assertEquals(9, read.getDefinedNameCount());
		assertEquals("SUM(Sheet1:Sheet2!$B$3)", read.getDefinedName("Total"));
		for (char c = 'b'; c < 'f'; c++)
			assertEquals("Sheet2!Step" + (char) (c - 1) + "*2", read.getDefinedName("Sheet2!Step" + c));
		assertEquals(30, read.getNumber(0, 2));
	}

	@Test
	void spreadsheetMlKeepsCommentsAndHyperlinks() throws Exception {
		WorkBook book = new WorkBook();
		// a text's spaces are its own (they were trimmed off, a cell of one space lost)
		book.setText(0, 0, "  x ");
		book.setText(1, 0, " ");
		// markup characters in the address and the tip (the file was unreadable)
		book.addHyperlink(0, 3, 0, 3, "http://example.com/?a=1&b=2", HyperLink.kURLAbs, "<tip>");
		book.addComment(2, 2, "a note", "Ann");

		WorkBook read = RoundTrip.xml(book);
		assertEquals("  x | ", read.getText(0, 0) + "|" + read.getText(1, 0));
		assertEquals("http://example.com/?a=1&b=2", read.getHyperlink(0, 3).getLinkURLString());
		assertEquals("<tip>", read.getHyperlink(0, 3).getToolTipString());
		// the link's cell stays underlined
		assertEquals(RangeStyle.UnderlineSingle, read.getRangeStyle(0, 3, 0, 3).getFontUnderline());
		assertEquals(1, read.getCommentCount());
		assertEquals("a note", read.getComment(0).getText());
		assertEquals("Ann", read.getComment(0).getAuthor());
	}

	/** A table style's part and a condition made from a cell's style with no fill set no fill: not a solid black one. */
	@Test
	void xlsxKeepsNoFillOfATableStyleAndACondition() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 5);
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		HashMap<TableStyleElement, RangeStyle> parts = new HashMap<TableStyleElement, RangeStyle>();
		parts.put(TableStyleElement.headerRow, bold);
		book.CreateTableStyle("MyStyle", parts);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeCell);
		cf.setOperator(ConditionFormat.eOperatorGreaterThan);
		cf.setFormula1("1", 0, 0);
		cf.setRangeStyle(bold);
		book.setSelection(0, 0, 0, 0);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String styles = RoundTrip.part(out.toByteArray(), "xl/styles.xml");
		assertFalse(styles.contains("<patternFill>"), styles);
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		read.setSelection(0, 0, 0, 0);
		RangeStyle kept = read.getConditionalFormats()[0].getRangeStyle();
		assertTrue(kept.getFontBold());
		assertEquals(RangeStyle.PatternNull, kept.getPattern());
	}
}
