package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnotia.crypt.EncryptedPackageWriter;
import com.selnotia.io.DirectoryEntry;
import com.selnotia.io.MemoryStream;
import com.selnotia.io.OutputSink;
import com.selnotia.io.StreamSource;
import com.selnotia.io.compound.CompoundFiles;
import com.selnotia.sheet.PasswordException;

/**
 * Jobs 3 (XLS files), 5 (XLSB files), 8 (password-protected files) and 28 (document properties),
 * through WorkBook: a book written, read into a new WorkBook and compared.
 */
class FilesXlsTest {

	/** A text longer than a record holds. */
	private static final String LONG_TEXT = "0123456789".repeat(900) + "\u00e4\u65e5";

	/** Two sheets: values, formulas (one across sheets, one of an array), a name, formats, row and column settings. */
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
		// a deleted name keeps its place: formulas name the names after it by their places
		book.setDefinedName("Old", "Data!$A$1");
		book.deleteDefinedName("Old");
		book.setDefinedName("Total", "Data!$A$4");
		book.setFormula(5, 0, "Total*2");
		book.setArrayFormula(0, 2, 1, 2, "A1:A2*2");
		book.setText(6, 0, LONG_TEXT);
		book.setEntry(7, 4, "'123");
		style(book, 0, 0, "#,##0.00", true);
		style(book, 1, 0, "0%", false);
		RangeStyle shrink = book.getRangeStyle(1, 0, 1, 0);
		shrink.setShrinkToFit(true);
		book.setRangeStyle(shrink, 1, 0, 1, 0);
		RangeStyle fill = book.getRangeStyle(2, 0, 2, 0);
		fill.setPattern(RangeStyle.PatternSolid);
		fill.setPatternFG(0xFF0000);
		fill.setWordWrap(true);
		fill.setFontBold(true);
		fill.setFontColor(0x0000FF);
		book.setRangeStyle(fill, 2, 0, 2, 0);
		book.setColWidth(1, 5000);
		book.setRowHeight(2, 600);
		book.setColHidden(3, true);
		RangeStyle merge = book.getRangeStyle(5, 5, 6, 7);
		merge.setMergeCells(true);
		book.setRangeStyle(merge, 5, 5, 6, 7);
		return book;
	}

	private static void style(WorkBook book, int row, int col, String format, boolean bold) throws Exception {
		RangeStyle style = book.getRangeStyle(row, col, row, col);
		style.setCustomFormat(format);
		style.setFontBold(bold);
		book.setRangeStyle(style, row, col, row, col);
	}

	/** What sampleBook put in, as a book read from a file must give it back. */
	private static void assertSample(WorkBook book) throws Exception {
		assertEquals(2, book.getNumSheets());
		assertEquals("Data", book.getSheetName(0));
		assertEquals("Rates", book.getSheetName(1));
		book.setSheet(0);
		assertEquals("1,234.57", book.getFormattedText(0, 0));
		assertEquals("200%", book.getFormattedText(1, 0));
		assertEquals("hello", book.getText(2, 0));
		assertEquals("=SUM(A1:A2)*Rates!B1", book.getFormula(3, 0));
		assertEquals(309.1419500, book.getNumber(3, 0), 1e-9);
		assertEquals("hello world", book.getText(4, 0));
		assertEquals("Data!$A$4", book.getDefinedName("Total"));
		assertEquals("=Total*2", book.getFormula(5, 0));
		assertEquals("{=A1:A2*2}", book.getFormula(1, 2));
		assertEquals(4, book.getNumber(1, 2), 0);
		assertEquals(LONG_TEXT, book.getText(6, 0));
		// a text typed with an apostrophe keeps it (the style's quote prefix)
		assertEquals("'123", book.getFormula(7, 4));
		RangeStyle first = book.getRangeStyle(0, 0, 0, 0);
		assertEquals("#,##0.00", first.getCustomFormat());
		assertTrue(first.getFontBold());
		assertFalse(book.getRangeStyle(1, 0, 1, 0).getFontBold());
		assertEquals(0, book.getRangeStyle(1, 0, 1, 0).getFontColor());
		assertTrue(book.getRangeStyle(1, 0, 1, 0).isShrinkToFit());
		assertFalse(book.getRangeStyle(5, 5, 5, 5).isShrinkToFit());
		RangeStyle fill = book.getRangeStyle(2, 0, 2, 0);
		assertEquals(RangeStyle.PatternSolid, fill.getPattern());
		assertEquals(0xFF0000, fill.getPatternFG());
		assertTrue(fill.isWordWrap());
		assertTrue(fill.getFontBold());
		assertEquals(0x0000FF, fill.getFontColor());
		assertEquals(5000, book.getColWidth(1));
		assertEquals(600, book.getRowHeight(2));
		assertTrue(book.isColHidden(3));
		assertEquals("F6:H7", book.getMergedRanges()[0].toString());
	}

	@Test
	void xlsInInlineCellTextModeWritesEachTextInItsCell() throws Exception {
		WorkBook book = new WorkBook();
		book.setInlineCellTextMode(true);
		book.setText(0, 0, "twice");
		book.setText(1, 0, "twice");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		// LABEL records, one a cell, without the shared string table that keeps the text once
		assertEquals(2, new String(out.toByteArray(), StandardCharsets.ISO_8859_1).split("twice", -1).length - 1);
		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("twice", read.getText(1, 0));
	}

	@Test
	void xlsFileRoundTripsCellsFormulasFormatsSheetsAndNames(@TempDir Path dir) throws Exception {
		WorkBook book = sampleBook();
		// functions newer than BIFF8 are add-ins named with the prefix _xlfn.; the Analysis ToolPak's keep their names
		book.setFormula(0, 8, 0, "SUMIFS(A1:A2,A1:A2,\">1\")+EDATE(40000,1)");
		book.setFormula(0, 9, 0, "IFERROR(1/0,COUNTIFS(A1:A2,\">1\"))");
		// errors in an array constant, numbered in the file as BIFF numbers them
		book.setFormula(0, 10, 0, "ISNA(INDEX({1,#N/A},1,2))&ERROR.TYPE(INDEX({1,#DIV/0!},1,2))");
		// and texts in an array constant, whose length BIFF8 counts in two bytes there
		book.setFormula(0, 11, 0, "INDEX({\"abc\",\"d\"},1,1)");
		book.setSheet(1);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		String file = dir.resolve("book.xls").toString();
		book.write(file);
		String bytes = new String(java.nio.file.Files.readAllBytes(Path.of(file)), StandardCharsets.ISO_8859_1);
		assertTrue(bytes.contains("\u000c\u0000_xlfn.SUMIFS") && bytes.contains("\u000e\u0000_xlfn.COUNTIFS")
				&& bytes.contains("\u0005\u0000EDATE"), "the add-in names of the link table");
		assertFalse(bytes.contains("\u0002\u00e0\u0001"), "IFERROR is called by name, not by its number of later formats (480)");
		assertTrue(bytes.contains("\u0002\u0003\u0000\u0001a\u0000b\u0000c\u0000\u0002\u0001\u0000\u0001d\u0000"));

		WorkBook read = new WorkBook();
		read.read(file);
		assertSample(read);
		read.setSheet(1);
		assertEquals(WorkBook.SheetStateHidden, read.getHiddenState());

		// the formula is the engine's, not a value kept from the file
		read.setNumber(1, 0, 1, 0.5);
		read.recalc();
		assertEquals(618.2839, read.getNumber(0, 3, 0), 1e-9);
		assertEquals("=SUMIFS(A1:A2,A1:A2,\">1\")+EDATE(40000,1)", read.getFormula(0, 8, 0));
		assertEquals("=IFERROR(1/0,COUNTIFS(A1:A2,\">1\"))", read.getFormula(0, 9, 0));
		assertEquals("TRUE2", read.getText(0, 10, 0));
		assertEquals("abc", read.getText(0, 11, 0));
		read.setNumber(0, 1, 0, 0.5);
		read.recalc();
		assertEquals(1234.5678 + 40031, read.getNumber(0, 8, 0), 1e-9);
		assertEquals(1, read.getNumber(0, 9, 0), 0);
	}

	/**
	 * The relative references of a condition's and a validation's formulas are written as offsets from the first
	 * range's top left cell (ptgRefN), as other programs read them (LibreOffice took the cells they pointed to for
	 * offsets: B6>A6 on A6:A9 as B11>A11), and read back; those of another sheet's cells too (ptgRef3d, read as the
	 * cells they pointed to: Sheet2!C12 on B11 came back as Sheet2!B1).
	 */
	@Test
	void xlsWritesConditionAndValidationReferencesAsOffsets() throws Exception {
		WorkBook book = new WorkBook();
		book.setSelection(5, 0, 8, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeFormula);
		cf.setFormula1("B6>A5", 5, 0);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eDecimal);
		dv.setOperator(DataValidation.eBetween);
		dv.setFormula1("B2");
		book.setNumSheets(2);
		dv.setFormula2("Sheet2!C12");
		book.setSelection(10, 1, 12, 1);
		book.setDataValidation(dv);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		String bytes = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		assertTrue(bytes.contains("\u002c\u0000\u0000\u0001\u00c0\u006c\u00ff\u00ff\u0000\u00c0\r"), "B6>A5: (0, 1) > (-1, 0)");
		assertTrue(bytes.contains("\u0005\u0000\u0000\u0000\u002c\u00f7\u00ff\u0000\u00c0"), "the validation's B2 seen from B11: (-9, 0)");
		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(out.toByteArray()));
		read.setSelection(5, 0, 8, 0);
		assertEquals("B8>A7", read.getConditionalFormats()[0].getFormula1(7, 0));
		assertEquals("B2", read.getValidation(11, 1).getFormula1());
		assertEquals("Sheet2!C12", read.getValidation(11, 1).getFormula2(), "another sheet's cell seen from B11: (1, 1)");
	}

	/**
	 * A validation's list on another sheet keeps its sheet, and a condition calling an add-in function its call,
	 * through XLS and XLSB (the link table had no entry for either).
	 */
	@Test
	void aValidationListOnAnotherSheetKeepsItsSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		DataValidation list = book.CreateDataValidation();
		list.setType(DataValidation.eUser);
		list.setFormula1("Sheet2!$A$1:$A$3");
		book.setSelection(0, 0, 2, 0);
		book.setDataValidation(list);
		ConditionFormat even = book.CreateConditionFormat();
		even.setType(ConditionFormat.eTypeFormula);
		even.setFormula1("ISEVEN(A1)", 0, 0);
		book.setConditionalFormats(new ConditionFormat[] { even });
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsb(book) }) {
			assertEquals("Sheet2!$A$1:$A$3", read.getValidation(1, 0).getFormula1());
			read.setSelection(0, 0, 2, 0);
			assertEquals("ISEVEN(A1)", read.getConditionalFormats()[0].getFormula1(0, 0));
		}
	}

	/** Whole columns and rows (all of BIFF8's 65536 rows or 256 columns in the file) are read back whole. */
	@Test
	void xlsKeepsWholeColumnsAndRowsInFormulasNamesAndPrintTitles() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		book.setFormula(4, 2, "SUM(A:A)+SUM($1:$2)+SUM(2:2)");
		book.setDefinedName("Cols", "Sheet1!$A:$B");
		book.setPrintTitles("Sheet1!$1:$2,Sheet1!$A:$A");
		WorkBook read = RoundTrip.xls(book);
		assertEquals("=SUM(A:A)+SUM($1:$2)+SUM(2:2)", read.getFormula(4, 2));
		assertEquals("Sheet1!$A:$B", read.getDefinedName("Cols"));
		assertEquals("Sheet1!$1:$2,Sheet1!$A:$A", read.getPrintTitles());
		read.setNumber(100000, 0, 10);
		read.setNumber(1, 300, 20);
		assertEquals(8 + 10 + 40, read.getNumber(4, 2), 0);
	}

	/** A name's relative references to the column before and the row above (IV and 65536 in the file) mean them read back. */
	@Test
	void xlsKeepsNamesOfTheCellBeforeAndAbove() throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 4; i++)
			book.setNumber(i, 0, (i + 1) * 10);
		book.setActiveCell(1, 1);
		book.setDefinedName("LeftCell", "Sheet1!A2");
		book.setDefinedName("UpLeft", "Sheet1!A1");
		book.setFormula(0, 1, "LeftCell*2");
		book.setFormula(3, 1, "LeftCell+UpLeft");
		WorkBook read = RoundTrip.xls(book);
		assertEquals(20, read.getNumber(0, 1));
		assertEquals(70, read.getNumber(3, 1));
	}

	/** References to deleted cells as other programs write them (ptgRefErr, ptgAreaErr, their 3-D forms) are read as #REF!. */
	@Test
	void xlsReadsDeletedReferencesAsRefErrors() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setFormula(0, 0, "B3*7+SUM(B3:C4)");
		book.setFormula(1, 0, "Sheet2!B3*7+SUM(Sheet2!B3:C4)");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		// the same tokens with the error ptgs (0x4A for 0x44, 0x2B for 0x25, 0x5C for 0x5A, 0x3D for 0x3B)
		String file = new String(out.toByteArray(), StandardCharsets.ISO_8859_1)
				.replace("D\u0002\u0000\u0001\u00c0", "J\u0002\u0000\u0001\u00c0").replace("%\u0002\u0000\u0003", "+\u0002\u0000\u0003")
				.replace("Z\u0000\u0000\u0002\u0000\u0001\u00c0", "\\\u0000\u0000\u0002\u0000\u0001\u00c0")
				.replace(";\u0000\u0000\u0002\u0000\u0003", "=\u0000\u0000\u0002\u0000\u0003");
		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(file.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals("=#REF!*7+SUM(#REF!)", read.getFormula(0, 0));
		assertEquals("=#REF!*7+SUM(#REF!)", read.getFormula(1, 0));
		assertEquals("#REF!", read.getText(1, 0));
	}

	@Test
	void xlsStreamIsACompoundFileAndReadsAgainAfterAnEdit() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().write(out);
		byte[] bytes = out.toByteArray();
		assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }, Arrays.copyOf(bytes, 4));

		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(bytes));
		read.setText(7, 0, "added");
		// a formula entered takes the number format of the cell it first refers to (General, 0%), not one the file numbered so
		read.setEntry(7, 1, "=Rates!B1*2");
		read.setEntry(8, 1, "=A2*2");
		assertEquals("0.5", read.getFormattedText(7, 1));
		assertEquals("400%", read.getFormattedText(8, 1));
		out.reset();
		read.write(out);
		WorkBook again = new WorkBook();
		again.read(new ByteArrayInputStream(out.toByteArray()));
		assertSample(again);
		assertEquals("added", again.getText(7, 0));
	}

	/**
	 * The book's window (WINDOW1) ends with the count of sheets selected and the tabs' share of the horizontal scroll
	 * bar in thousandths (600), which other programs show: the share stood in the count and 1000 in the share, the
	 * tabs over the whole bar, and the share read back from the count.
	 */
	@Test
	void xlsWindowKeepsTheTabsShareOfTheScrollBar() throws Exception {
		for (WorkBook book : new WorkBook[] { new WorkBook(), RoundTrip.xls(new WorkBook()) }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			book.write(out);
			String bytes = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
			int at = bytes.indexOf("=\u0000\u0012\u0000");
			assertEquals("\u0001\u0000\u0058\u0002", bytes.substring(at + 18, at + 22));
		}
	}

	/** A currency typed takes a built-in format that depends on the locale (7): its FORMAT record is written, as other programs read it (LibreOffice showed General). */
	@Test
	void xlsWritesTheCurrencyFormatsRecords() throws Exception {
		WorkBook book = new WorkBook();
		book.setEntry(0, 0, "$1,234.50");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u0007\u0000\u001d\u0000\u0000\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)"));
		assertEquals("$1,234.50 ", RoundTrip.xls(book).getFormattedText(0, 0));
	}

	@Test
	void xlsbFileRoundTripsCellsFormulasFormatsSheetsAndNames() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().writeXLSB(out);
		WorkBook read = new WorkBook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertSample(read);
		// and from there to XLS: its cell formats under the book's styles, the styles' formats kept
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		read.write(xls);
		WorkBook again = new WorkBook();
		again.read(new ByteArrayInputStream(xls.toByteArray()));
		assertSample(again);
		// the XF records (0x00E0): the book's 20 style formats (fStyle) and cell formats under one of the first 21,
		// each with a number format of the file (not the -3 of a format the writer numbered no more)
		byte[] b = xls.toByteArray();
		int styles = 0;
		for (int i = 0; i + 24 <= b.length; i++)
			if (b[i] == (byte) 0xE0 && b[i + 1] == 0 && b[i + 2] == 20 && b[i + 3] == 0) {
				int fmt = b[i + 6] & 0xff | (b[i + 7] & 0xff) << 8, w0 = b[i + 8] & 0xff | (b[i + 9] & 0xff) << 8;
				assertTrue(fmt < 0xFFFD && ((w0 & 4) != 0 || w0 >> 4 <= 20), "XF at " + i);
				styles += w0 >> 2 & 1;
			}
		assertEquals(20, styles);
	}

	/**
	 * A gradient fill keeps its shading style through XLSB, as through XLSX: the fill was written with the
	 * gradient's pattern number (51, not a fill type of the format) and no gradient, and fills of one pair of colours
	 * were taken for one.
	 */
	@Test
	void xlsbKeepsGradientFills() throws Exception {
		WorkBook book = new WorkBook();
		for (int style = 1; style <= 6; style++) {
			RangeStyle fill = book.getRangeStyle(style, 0, style, 0);
			fill.setGradientTwoColor(style, 1, 0xFF0000, 0x0000FF);
			book.setRangeStyle(fill, style, 0, style, 0);
		}
		WorkBook read = RoundTrip.xlsb(book);
		for (int style = 1; style <= 6; style++) {
			assertEquals(style, read.getRangeStyle(style, 0, style, 0).getGradientShadingStyle());
			assertEquals(0x0000FF, read.getRangeStyle(style, 0, style, 0).getPatternBG());
		}
	}

	/** A book read from XLSX or SpreadsheetML keeps its fill and border colours given as RGB in XLSB, not the palette's nearest. */
	@Test
	void xlsbKeepsTheRgbColoursOfABookReadFromXlsxOrSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle style = book.getRangeStyle(1, 1, 1, 1);
		style.setPattern(RangeStyle.PatternSolid);
		style.setPatternFG(0xDAE3F3);
		style.setBottomBorder(RangeStyle.BorderThin);
		style.setBottomBorderColor(0x654321);
		book.setRangeStyle(style, 1, 1, 1, 1);
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xml(book) }) {
			RangeStyle again = RoundTrip.xlsb(read).getRangeStyle(1, 1, 1, 1);
			assertEquals(0xDAE3F3, again.getPatternFG());
			assertEquals(0x654321, again.getBottomBorderColor());
		}
	}

	private static WorkBook xlsbRoundTrip(WorkBook book, ByteArrayOutputStream out) throws Exception {
		book.writeXLSB(out);
		WorkBook read = new WorkBook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		return read;
	}

	@Test
	void xlsbKeepsPrintAreaTitlesAndReferencesToOtherSheetsAndAddinsInItsLinkTable() throws Exception {
		WorkBook book = sampleBook();
		book.setSheet(1);
		book.setPrintArea("Rates!$A$1:$B$5");
		book.setPrintTitles("Rates!$1:$1");
		book.setFormula(2, 0, "SUM(Data!A1:A2)+Total");
		// a function of the add-ins, called by its name in the link table
		book.setFormula(3, 0, "EDATE(40000,1)");
		// functions newer than BIFF8 have numbers of their own in XLSB: no name before their arguments
		book.setFormula(4, 0, "1+IFERROR(1/0,SUMIFS(Data!A1:A2,Data!A1:A2,\">1\"))");
		// array constants: numbers, text, booleans and errors, in XLSB's own layout
		String arrays = "=SUMPRODUCT({1,2,3},{4,5,6})&INDEX({\"a\",\"b\";\"c\",\"d\"},2,1)&OR({TRUE,FALSE})&ISNA(INDEX({1,#N/A},1,2))";
		book.setFormula(5, 0, arrays);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WorkBook read = xlsbRoundTrip(book, out);
		read.setSheet(1);
		assertEquals(arrays, read.getFormula(5, 0));
		assertEquals("32cTRUETRUE", read.getText(5, 0));
		assertEquals("Rates!$A$1:$B$5", read.getPrintArea());
		assertEquals("Rates!$1:$1", read.getPrintTitles());
		assertEquals("=SUM(Data!A1:A2)+Total", read.getFormula(2, 0));
		assertEquals(1236.5678 + 309.14195, read.getNumber(2, 0), 1e-9);
		assertEquals("=EDATE(40000,1)", read.getFormula(3, 0));
		assertEquals(40031, read.getNumber(3, 0), 0);
		// and in XLS they are called by name again, when a book read from XLSB is written there and back
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		read.write(xls);
		assertTrue(new String(xls.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u000c\u0000_xlfn.SUMIFS"));
		WorkBook again = new WorkBook();
		again.read(new ByteArrayInputStream(xls.toByteArray()));
		again = xlsbRoundTrip(again, new ByteArrayOutputStream());
		for (WorkBook b : new WorkBook[] { read, again }) {
			b.setSheet(1);
			assertEquals("=1+IFERROR(1/0,SUMIFS(Data!A1:A2,Data!A1:A2,\">1\"))", b.getFormula(4, 0));
			b.setNumber(0, 0, 0, 5);
			b.recalc();
			assertEquals(8, b.getNumber(4, 0), 1e-9);
			assertEquals("=EDATE(40000,1)", b.getFormula(3, 0));
		}

		// the 3-D references point into the book itself: BrtSupSelf (357) opens the link table (BrtBeginExternals, 353)
		java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		while (!zip.getNextEntry().getName().equals("xl/workbook.bin"))
			;
		String part = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(part.contains(new String(new byte[] { (byte) 0xE1, 2, 0, (byte) 0xE5, 2, 0 }, StandardCharsets.ISO_8859_1)));
		zip = new java.util.zip.ZipInputStream(new ByteArrayInputStream(out.toByteArray()));
		while (!zip.getNextEntry().getName().equals("xl/worksheets/sheet2.bin"))
			;
		part = new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1);
		// 1, then 1/0 with no name between; SUMIFS (482, three arguments), IFERROR (480, two), +
		assertTrue(part.contains("\u001e\u0001\u0000\u001e\u0001\u0000\u001e\u0000\u0000\u0006"));
		assertTrue(part.contains("\"\u0003\u00e2\u0001\"\u0002\u00e0\u0001\u0003"));
	}

	@Test
	void xlsbKeepsSheetAndBookProtection() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		RangeStyle open = book.getRangeStyle(1, 0, 1, 0);
		open.setLocked(false);
		book.setRangeStyle(open, 1, 0, 1, 0);
		book.setSheetProtected(0, WorkBook.sheetProtectionAllowSelectUnlocked, "pw");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		WorkBook read = xlsbRoundTrip(book, new ByteArrayOutputStream());
		assertTrue(read.isSheetProtected(0));
		assertFalse(read.isSheetProtected(1));
		assertThrows(Exception.class, () -> read.setEntry(0, 0, "1"));
		read.setEntry(1, 0, "2");
		// what the protection allows is kept beside it: unlocked cells are selected, locked ones not
		read.setSelection(1, 0, 1, 0);
		read.setSelection(0, 0, 0, 0);
		assertEquals("A2", read.getSelection().toString());
		assertThrows(Exception.class, () -> read.insertSheets(0, 1));
		// and the passwords' hashes
		assertThrows(Exception.class, () -> read.setSheetProtected(0, false, "wrong"));
		assertThrows(Exception.class, () -> read.setBookProtection(false, 0, "wrong"));
		read.setBookProtection(false, 0, "bp");
		read.insertSheets(0, 1);
		assertEquals(3, read.getNumSheets());
	}

	@Test
	void xlsWithAPasswordOpensWithItAlone(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().write(out, "pa55word");
		byte[] bytes = out.toByteArray();
		// the records are encrypted: the shared string can't be found in the file
		assertFalse(new String(bytes, StandardCharsets.ISO_8859_1).contains("hello"));

		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(bytes), "pa55word");
		assertSample(read);
		assertThrows(PasswordException.class, () -> new WorkBook().read(new ByteArrayInputStream(bytes), "wrong"));
		assertThrows(PasswordException.class, () -> new WorkBook().read(new ByteArrayInputStream(bytes)));
		// and from a file named
		String file = dir.resolve("locked.xls").toString();
		sampleBook().write(file, "pa55word");
		assertThrows(PasswordException.class, () -> new WorkBook().read(file, "wrong"));
		read = new WorkBook();
		read.read(file, "pa55word");
		assertSample(read);
	}

	/**
	 * A package encrypted as the spreadsheet encrypts it since 2010 (agile: AES-256 and SHA-512) opens with its password alone,
	 * and so does one of a 256-bit key with SHA-1 (the key longer than the 16-byte salt).
	 */
	@Test
	void anAgileEncryptedXlsxOpensWithItsPasswordAlone() throws Exception {
		for (String file : new String[] { "/agile-encrypted.xlsx", "/agile-sha1-aes256-encrypted.xlsx" }) {
			byte[] bytes = getClass().getResourceAsStream(file).readAllBytes();
			WorkBook read = new WorkBook();
			read.readXLSX(new ByteArrayInputStream(bytes), "pa55word");
			assertEquals("secret", read.getText(0, 0), file);
			assertEquals(42, read.getNumber(1, 0), 0);
			assertThrows(PasswordException.class, () -> new WorkBook().readXLSX(new ByteArrayInputStream(bytes), "wrong"));
		}
	}

	@Test
	void xlsxWithAPasswordOpensWithItAlone(@TempDir Path dir) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		sampleBook().writeXLSX(out, "pa55word");
		byte[] bytes = out.toByteArray();
		// an encrypted package is a compound file, not a zip
		assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }, Arrays.copyOf(bytes, 4));
		// told as one from a stream that can't seek as well (direct: WorkBook's readers check sources that can)
		assertTrue(CompoundFiles.isEncrypted(new StreamSource(new ByteArrayInputStream(bytes))));

		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(bytes), "pa55word");
		read.setSheet(0);
		assertEquals("hello", read.getText(2, 0));
		assertEquals(309.1419500, read.getNumber(3, 0), 1e-9);
		assertThrows(PasswordException.class, () -> new WorkBook().readXLSX(new ByteArrayInputStream(bytes), "wrong"));
		// readXLSB opens an encrypted package alike, and refuses a wrong password alike
		assertThrows(PasswordException.class, () -> new WorkBook().readXLSB(new ByteArrayInputStream(bytes), "wrong"));
		// and without a password, from a stream or a file, as readXLSX refuses it
		assertThrows(PasswordException.class, () -> new WorkBook().readXLSB(new ByteArrayInputStream(bytes)));
		java.nio.file.Files.write(dir.resolve("locked.xlsb"), bytes);
		assertThrows(PasswordException.class, () -> new WorkBook().readXLSB(dir.resolve("locked.xlsb").toString()));
		// a package of no password opens when one is given, as an XLS file does
		out.reset();
		sampleBook().writeXLSX(out);
		read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()), "pa55word");
		read.setSheet(0);
		assertEquals("hello", read.getText(2, 0));
	}

	/** A package encrypted from a source that hands out fewer bytes than asked opens with its password alike. */
	@Test
	void xlsxEncryptedFromShortReadsOpensWithItsPassword() throws Exception {
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		sampleBook().writeXLSX(plain);
		MemoryStream shortReads = new MemoryStream(plain.toByteArray()) {
			@Override
			public int read(byte[] buf, int off, int len) throws IOException {
				return super.read(buf, off, Math.min(len, 5));
			}
		};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MemoryStream file = new MemoryStream(new OutputSink(out));
		DirectoryEntry root = CompoundFiles.createRoot(file, 18);
		new EncryptedPackageWriter().encryptPackage(shortReads, "pa55word", root);
		root.close();
		file.close();
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(out.toByteArray()), "pa55word");
		read.setSheet(0);
		assertEquals("hello", read.getText(2, 0));
		assertEquals(309.1419500, read.getNumber(3, 0), 1e-9);
	}

	@Test
	void documentPropertiesRoundTripThroughXlsXlsxAndXlsb() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		DocumentBuiltInProperties builtIn = book.getBuiltInDocumentProperties();
		builtIn.setTitle("Quarterly");
		builtIn.setAuthor("Ann");
		builtIn.setSubject("Sales");
		builtIn.setKeywords("q1 q2");
		builtIn.setCompany("Acme");
		builtIn.setManager("Bob");
		builtIn.setCreationDate(new Date(1700000000000L));
		builtIn.setTemplate("Budget.xltx");
		builtIn.setEditTime(90 * 60000);
		builtIn.setPageCount(3);
		builtIn.setWordCount(120);
		DocumentCustomProperties custom = book.getCustomDocumentProperties();
		custom.setPropertyValue("Project", "Apollo");
		custom.setPropertyValue("Count", Integer.valueOf(7));
		custom.setPropertyValue("Ratio", Double.valueOf(2.5));
		custom.setPropertyValue("Done", Boolean.TRUE);
		custom.setPropertyValue("Due", new Date(1600000000000L));

		// the edit time in the XLS file a FILETIME (VT_FILETIME, in 100 ns), as other programs read it
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1)
				.contains("\u0040\u0000\u0000\u0000\u0000\u009c\u00a6\u0092\u000c\u0000\u0000\u0000"));
		// a book never printed has no last printing in XLSX and SpreadsheetML either (it was written as the time of writing)
		out.reset();
		book.writeXLSX(out);
		assertFalse(RoundTrip.part(out.toByteArray(), "docProps/core.xml").contains("lastPrinted"));
		out.reset();
		book.writeXML(out);
		assertFalse(out.toString("UTF-8").contains("LastPrinted"));
		// read where the clock is not UTC: the dates of the XML parts are UTC all the same
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York"));
		try {
			assertProperties(RoundTrip.xls(book));
			assertProperties(RoundTrip.xlsx(book));
			assertProperties(RoundTrip.xlsb(book));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	/**
	 * Another program's file (this one LibreOffice's): the edit time is a FILETIME, functions newer than BIFF8
	 * are called through names of the book (_xlfn.IFERROR), a text has runs of two fonts; it is read, and goes on to
	 * XLSX and XLS.
	 */
	@Test
	void anotherProgramsXlsIsReadAndWrittenOn() throws Exception {
		WorkBook book = new WorkBook();
		book.read(getClass().getResourceAsStream("/libreoffice.xls"));
		assertEquals(90 * 60000, book.getBuiltInDocumentProperties().getEditTime());
		assertEquals("=IFERROR(1/0,\"e\")", book.getFormula(0, 1));
		assertEquals("e", book.getText(0, 1));
		book.setNumber(0, 0, 5);
		assertEquals("=SUMIFS(A1:A2,A1:A2,\">1\")", book.getFormula(1, 1));
		assertEquals(7, book.getNumber(1, 1), 0);
		assertEquals(90 * 60000, RoundTrip.xlsx(book).getBuiltInDocumentProperties().getEditTime());
		// the runs of the shared string, at 0 and 9, each with a font the file writes (2 and 3)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u000f\u0000\b\u0002\u0000Bold red italic\u0000\u0000\u0002\u0000\t\u0000\u0003\u0000"));
	}

	/**
	 * A date left unset is a FILETIME of 0 in the file, as LibreOffice writes the last printing of a book never
	 * printed: it is read as none, not as January 1, 1601; an edit time of 0 stays a span of none.
	 */
	@Test
	void aDateOfNoneInTheFileIsReadAsNone() throws Exception {
		WorkBook book = new WorkBook();
		book.getBuiltInDocumentProperties().setLastPrinted(new Date(-11644473600000L));
		book.getBuiltInDocumentProperties().setEditTime(0);
		DocumentBuiltInProperties read = RoundTrip.xls(book).getBuiltInDocumentProperties();
		assertNull(read.getLastPrinted());
		assertEquals(0, read.getEditTime());
	}

	/** A font changed on a cell of a book read from XLS or XLSB is the cell's font with the change (it fell back to the default font, the change lost). */
	@Test
	void aFontChangedAfterReadingKeepsTheRestOfTheFont() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		style.setFontBold(true);
		style.setFontName("Courier New");
		book.setRangeStyle(style, 0, 0, 0, 0);
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsb(book) }) {
			style = read.getRangeStyle(0, 0, 0, 0);
			style.setFontItalic(true);
			read.setRangeStyle(style, 0, 0, 0, 0);
			style = RoundTrip.xls(read).getRangeStyle(0, 0, 0, 0);
			assertEquals("Courier New", style.getFontName());
			assertTrue(style.getFontBold() && style.getFontItalic());
		}
	}

	/**
	 * Custom properties set alone, a custom text beyond ASCII and a property left without a value go through XLS; a
	 * whole number is written as a VT_I4, as other programs read it (LibreOffice dropped the VT_INT it was).
	 */
	@Test
	void customPropertiesAloneAndAccentedTextsGoThroughXls() throws Exception {
		WorkBook book = new WorkBook();
		DocumentCustomProperties custom = book.getCustomDocumentProperties();
		custom.setPropertyValue("City", "Z\u00fcrich");
		custom.setPropertyValue("Open", null);
		custom.setPropertyValue("Count", Integer.valueOf(0x01020304));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		assertTrue(new String(out.toByteArray(), StandardCharsets.ISO_8859_1).contains("\u0003\u0000\u0000\u0000\u0004\u0003\u0002\u0001"));
		WorkBook read = RoundTrip.xls(book);
		assertEquals("Z\u00fcrich", read.getCustomDocumentProperties().getPropertyValue("City"));
		assertEquals(0x01020304, read.getCustomDocumentProperties().getPropertyValue("Count"));
	}

	private static void assertProperties(WorkBook read) {
		DocumentBuiltInProperties b = read.getBuiltInDocumentProperties();
		assertEquals("Quarterly", b.getTitle());
		assertEquals("Ann", b.getAuthor());
		assertEquals("Sales", b.getSubject());
		assertEquals("q1 q2", b.getKeywords());
		assertEquals("Acme", b.getCompany());
		assertEquals("Bob", b.getManager());
		assertEquals(1700000000000L, b.getCreationDate().getTime());
		assertEquals("Budget.xltx", b.getTemplate());
		assertEquals(90 * 60000, b.getEditTime());
		assertEquals(3, b.getPageCount());
		assertEquals(120, b.getWordCount());
		DocumentCustomProperties c = read.getCustomDocumentProperties();
		assertEquals("Apollo", c.getPropertyValue("Project"));
		assertEquals(7, ((Number) c.getPropertyValue("Count")).intValue());
		assertEquals(2.5, ((Number) c.getPropertyValue("Ratio")).doubleValue(), 0);
		assertEquals(Boolean.TRUE, c.getPropertyValue("Done"));
		assertEquals(1600000000000L, ((Date) c.getPropertyValue("Due")).getTime());
	}
}
