package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selnotia.formula.FormulaCell;
import com.selnotia.sheet.SheetEngine;

/** Jobs 1 (cells, entries, recalc, values read back) and 32 (array formulas, iterative calculation), through WorkBook. */
class CellsAndFormulasTest {

	@Test
	void cellsHoldTextNumbersAndFormulasThatRecalculate() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Apples");
		book.setNumber(0, 1, 1.25);
		book.setNumber(1, 1, 2.5);
		book.setFormula(2, 1, "SUM(B1:B2)");
		book.recalc();
		assertEquals("Apples", book.getText(0, 0));
		assertEquals(3.75, book.getNumber(2, 1));
		assertEquals("3.75", book.getFormattedText(2, 1));
		assertEquals("=SUM(B1:B2)", book.getFormula(2, 1));
		book.setNumber(1, 1, 10);
		assertEquals(11.25, book.getNumber(2, 1));
		assertEquals(WorkBook.TypeText, book.getType(0, 0));
		assertEquals(WorkBook.TypeNumber, book.getType(0, 1));
		assertEquals(-WorkBook.TypeNumber, book.getType(2, 1));
		assertEquals(WorkBook.TypeEmpty, book.getType(5, 5));
	}

	@Test
	void entriesAreReadAsNumbersDatesTimesLogicalsFormulasOrText() throws Exception {
		WorkBook book = new WorkBook();
		// the 29 February 1900 the date system counts; a number beyond a double's range stays text
		// month and day (this year's), month and year: shown in the format of the pattern they match;
		// hours past a day as hours, not as minutes and seconds
		String[] entries = { "42", "12%", "2024-03-15", "1:30 PM", "-1.5e3", "TRUE", "=A1*2", "'123", "#N/A", "abc", "2/29/1900", "1e400", "1/2", "Jan 2024", "15-Jan-2024", "5-Jan", "30:15", "(50%)", "1:30:15 PM", "$1,234" };
		for (int i = 0; i < entries.length; i++)
			book.setEntry(i, 0, entries[i]);
		String[] shown = { "42", "12%", "3/15/2024", "1:30 PM", "-1.50E+03", "TRUE", "84", "123", "#N/A", "abc", "2/29/1900", "1e400", "2-Jan", "Jan-24", "15-Jan-24", "5-Jan", "30:15:00", "-50%", "1:30:15 PM", "$1,234 " };
		short[] types = { 1, 1, 1, 1, 1, 3, -1, 2, 4, 2, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1 };
		for (int i = 0; i < entries.length; i++) {
			assertEquals(shown[i], book.getFormattedText(i, 0), entries[i]);
			assertEquals(types[i], book.getType(i, 0), entries[i]);
		}
		assertEquals(0.12, book.getNumber(1, 0), 1e-12);
		assertEquals(45366, book.getNumber(2, 0));
		assertEquals(0.5625, book.getNumber(3, 0), 1e-12);
		assertEquals(60, book.getNumber(10, 0));
		// the text a cell is edited with: the value, a percentage with its sign, a formula with "="
		assertEquals("-1500", book.getFormula(4, 0));
		assertEquals("12%", book.getFormula(1, 0));
		assertEquals("=A1*2", book.getFormula(6, 0));
		// a time keeps its seconds in the edit text, so editing the cell again keeps its value
		assertEquals("1:30:15 PM", book.getFormula(18, 0));
		// a text typed with an apostrophe keeps it in its edit text, so it stays text when entered again
		assertEquals("'123", book.getFormula(7, 0));
		assertThrows(Exception.class, () -> book.setEntry(20, 0, "=SUM(1,2"));

		// a cell formatted as text keeps what is typed into it as text
		RangeStyle text = book.getRangeStyle(0, 1, 1, 1);
		text.setCustomFormat("@");
		book.setRangeStyle(text, 0, 1, 1, 1);
		book.setEntry(0, 1, "00123");
		book.setEntry(1, 1, "=A1*2");
		assertEquals("00123", book.getFormattedText(0, 1));
		assertEquals(WorkBook.TypeText, book.getType(0, 1));
		assertEquals("=A1*2", book.getText(1, 1));
	}

	/**
	 * The date formats of a locale name its months as the locale does: a locale of no built-in name
	 * list (Bulgarian) and those whose list is empty (Croatian, Finnish, Polish) take them from Java.
	 */
	@Test
	void localeDateFormatsNameTheMonthsInTheLocalesLanguage() {
		String[][] locales = { { "bg", "BG" }, { "hr", "HR" }, { "fi", "FI" }, { "pl", "PL" } };
		for (String[] l : locales) {
			int id = com.selnotia.util.Defaults.localeId(l[0], l[1], (short) 0);
			com.selnotia.util.FormatSpec spec = com.selnotia.util.Defaults.getFormatHandler().createFormat(null, id, 0);
			assertEquals(new java.text.DateFormatSymbols(new java.util.Locale(l[0], l[1])).getMonths()[0], spec.getMonthName(0), l[0]);
		}
	}

	@Test
	void numberFormatsShapeTheFormattedText() throws Exception {
		WorkBook book = new WorkBook();
		String[][] cases = { { "1234.567", "#,##0.00;[Red](#,##0.00)", "1,234.57" }, { "-1234.567", "#,##0.00;[Red](#,##0.00)", "(1,234.57)" },
				{ "0.256", "0.0%", "25.6%" }, { "45366.75", "yyyy-mm-dd h:mm", "2024-03-15 18:00" },
				{ "45366", "dddd, mmmm d", "Friday, March 15" }, { "12345.678", "0.00E+00", "1.23E+04" }, { "1.5", "# ?/?", "1 1/2" },
				{ "42", "\"Qty \"0", "Qty 42" }, { "1234567", "0.0,,", "1.2" },
				{ "0.5001157", "h:mm:ss.00", "12:00:10.00" }, { "2.675", "0.00", "2.68" }, { "5551234", "000-0000", "555-1234" }, { "1.25", "# ??/??", "1  1/4 " },
				{ "1.005E-7", "0.00E+00", "1.01E-07" }, { "45366", "[$-x-sysdate]dddd, mmmm dd, yyyy", "Friday, March 15, 2024" } };
		for (int i = 0; i < cases.length; i++) {
			book.setNumber(i, 0, Double.parseDouble(cases[i][0]));
			RangeStyle style = book.getRangeStyle(i, 0, i, 0);
			style.setCustomFormat(cases[i][1]);
			book.setRangeStyle(style, i, 0, i, 0);
			assertEquals(cases[i][2], book.getFormattedText(i, 0), cases[i][1]);
		}
		// a percent or scientific cell is edited as such, a date as a date
		assertEquals("25.6%", book.getFormula(2, 0));
		assertEquals("12345.678", book.getFormula(5, 0));
		assertEquals("3/15/2024 6:00:00 PM", book.getFormula(3, 0));
		// the long date's locale tag shows no time, so it is edited as a date alone
		assertEquals("3/15/2024", book.getFormula(14, 0));
		// a text is shown through the text section, in its colour, its value kept
		book.setText(20, 0, "abc");
		RangeStyle text = book.getRangeStyle(20, 0, 20, 0);
		text.setCustomFormat("0;-0;0;[Blue]\"Text: \"@");
		book.setRangeStyle(text, 20, 0, 20, 0);
		book.setFormula(20, 1, "LEN(A21)");
		assertEquals("Text: abc 3", book.getFormattedText(20, 0) + " " + book.getFormattedText(20, 1));
		java.awt.image.BufferedImage img = book.sheetRangeToImage(20, 0, 20, 0);
		int blue = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				blue += (img.getRGB(x, y) & 0xFFFFFF) == 0x0000FF ? 1 : 0;
		assertTrue(blue > 10, "blue " + blue);
	}

	@Test
	void cellsAreReachedByReferenceAndAcrossSheets() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText("Sheet1!E1", "by name");
		book.setNumber("F1", 7);
		assertEquals("by name", book.getText(0, 0, 4));
		assertEquals(7, book.getNumber("Sheet1!F1"));
		book.setNumber(1, 0, 0, 5);
		book.setFormula(0, 2, 0, "Sheet2!A1*2+F1");
		assertEquals(17, book.getNumber(0, 2, 0));
		book.setNumber(1, 0, 0, 6);
		assertEquals(19, book.getNumber(0, 2, 0));
		assertEquals("=Sheet2!A1*2+F1", book.getFormula(0, 2, 0));
		// whole columns and rows read back as they are written
		book.setFormula(0, 3, 0, "SUM(A:A)+SUM($2:$3)");
		assertEquals("=SUM(A:A)+SUM($2:$3)", book.getFormula(0, 3, 0));
	}

	@Test
	void formulaErrorsAreValuesAndBadTextIsRefused() throws Exception {
		WorkBook book = new WorkBook();
		book.setFormula(0, 0, "1/0");
		book.setFormula(1, 0, "NOSUCHFUNCTION(1)");
		book.setFormula(2, 0, "A1+1");
		assertEquals("#DIV/0!", book.getText(0, 0));
		assertEquals(-WorkBook.TypeError, book.getType(0, 0));
		assertEquals("#NAME?", book.getText(1, 0));
		assertEquals("#DIV/0!", book.getText(2, 0));
		assertThrows(Exception.class, () -> book.setFormula(3, 0, "SUM(1,"));
		// a formula typed over several lines, as one read from XLSX may be
		book.setFormula(4, 0, "IF(A3=0,\n  \"none\",\r\n  A3)");
		assertEquals("=IF(A3=0,\"none\",A3)", book.getFormula(4, 0));
		assertEquals("#DIV/0!", book.getText(4, 0));
	}

	@Test
	void readingValuesCalculatesNothingAgainAndManualModeWaitsForRecalc() throws Exception {
		WorkBook book = new WorkBook();
		book.setFormula(0, 0, "RAND()");
		double first = book.getNumber(0, 0);
		assertEquals(first, book.getNumber(0, 0));
		assertEquals(book.getText(0, 0), book.getText(0, 0));
		book.setAutoRecalc(false);
		book.setNumber(1, 0, 1);
		book.setFormula(1, 1, "A2*10");
		book.recalc();
		book.setNumber(1, 0, 5);
		assertEquals(10, book.getNumber(1, 1));
		book.recalc();
		assertEquals(50, book.getNumber(1, 1));
	}

	/** A book in manual calculation mode is read back from XLSX in it, as from XLS. */
	@Test
	void manualCalculationIsKeptInXlsx() throws Exception {
		WorkBook book = new WorkBook();
		book.setAutoRecalc(false);
		book.setFormula(0, 0, "INFO(\"recalc\")");
		WorkBook back = RoundTrip.xlsx(book);
		back.recalc();
		assertEquals("Manual", back.getText(0, 0));
	}

	@Test
	void cellsCopiedIntoPlaceOrClearedAreCalculatedWithTheFormulasThatReadThem() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setFormula(0, 1, "A1*2");
		book.setNumber(0, 2, 5);
		book.setNumber(1, 0, 3);
		book.copyRange(0, 0, 0, 0, book, 0, 2, 0, 2);
		assertEquals(10, book.getNumber(0, 1));
		book.copyRange(1, 1, 1, 1, book, 0, 1, 0, 1);
		assertEquals("=A2*2", book.getFormula(1, 1));
		assertEquals(6, book.getNumber(1, 1));
		// and cells cleared
		book.clearRange(0, 0, 0, 0);
		book.clearCell(1, 0);
		assertEquals("0|0", column(book, 0, 1, 1));
	}

	@Test
	void aFormulaCellCopiedWithNoCopyInfoTakesItsValue() throws Exception {
		SheetEngine engine = SheetEngine.Factory.create();
		engine.initialize();
		FormulaCell cell = FormulaCell.newCell(engine.getSheetModel(), null, 0, 0, true);
		cell.setNumber(7);
		assertEquals(7, ((FormulaCell) cell.newInstance(null)).number);
	}

	@Test
	void aSumOverARangeOfSheetsTakesTheirFormulasCalculatedAnew() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setFormula(0, 0, 0, "SUM(Sheet2:Sheet3!A1:A3)");
		for (int r = 0; r < 3; r++) {
			if (r < 2)
				book.setFormula(1, r, 0, "Sheet1!B1");
			book.setFormula(2, r, 0, "Sheet1!B1");
		}
		book.setNumber(0, 0, 1, 2);
		assertEquals(10, book.getNumber(0, 0, 0));
	}

	@Test
	void arrayFormulasAndIterativeCalculation() throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 3; i++) {
			book.setNumber(i, 0, i + 1);
			book.setNumber(i, 1, (i + 1) * 10);
		}
		// the array's cells lie on other rows than its inputs: each takes its place in the result
		book.setArrayFormula(5, 2, 7, 2, "A1:A3*B1:B3");
		assertEquals("10|40|90", column(book, 5, 7, 2));
		assertEquals("{=A1:A3*B1:B3}", book.getFormula(6, 2));
		book.setNumber(0, 0, 100);
		assertEquals(1000, book.getNumber(5, 2));
		book.setIterationEnabled(true);
		book.setIterationMax(100);
		book.setIterationMaxChange(0.2);
		book.setFormula(10, 0, "1+A11/2");
		// 1, 1.5, 1.75, 1.875: the last step moved less than 0.2
		assertEquals(1.875, book.getNumber(10, 0));
	}

	@Test
	void arrayFunctionsAndConstantsFillTheirRange() throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 3; i++)
			book.setNumber(i, 0, i + 1);
		book.setArrayFormula(4, 0, 4, 2, "TRANSPOSE(A1:A3)");
		assertEquals("1|2|3", row(book, 4, 0, 2));
		book.setArrayFormula(6, 0, 7, 1, "MMULT({1,-2;3,4},{5,6;7,8})");
		assertEquals("-9|-10", row(book, 6, 0, 1));
		assertEquals("43|50", row(book, 7, 0, 1));
		book.setArrayFormula(9, 0, 9, 0, "SUM(A1:A3*{1;2;3})");
		assertEquals(14, book.getNumber(9, 0));
		assertEquals("{=SUM(A1:A3*{1;2;3})}", book.getFormula(9, 0));
		// IFERROR (called by name) repeats over the array its values give, as IF does
		book.setArrayFormula(10, 0, 10, 0, "SUM(IFERROR(1/(A1:A3-2),10))");
		assertEquals(10, book.getNumber(10, 0));
	}

	@Test
	void arrayFormulasFollowInsertedAndDeletedRowsAndColumns() throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 5; i++)
			book.setNumber(i, 0, i + 1);
		book.setArrayFormula(7, 2, 7, 2, "SUM(A1:A5*2)");
		book.setArrayFormula(5, 3, 7, 3, "A1:A3*10");
		book.insertRange(2, 0, 2, 0, WorkBook.ShiftRows);
		assertEquals("{=SUM(A1:A6*2)}", book.getFormula(8, 2));
		assertEquals(30, book.getNumber(8, 2));
		assertEquals("{=A1:A4*10}", book.getFormula(7, 3));
		assertEquals("10|20|0", column(book, 6, 8, 3));
		book.insertRange(0, 0, 0, 0, (short) 4);
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals("{=SUM(B1:B5*2)}", book.getFormula(7, 3));
		assertEquals(28, book.getNumber(7, 3));
		assertEquals("20|0|30", column(book, 5, 7, 4));
	}

	@Test
	void arrayFormulasAreCopiedBesideAndBelowThemselves() throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 3; i++) {
			book.setNumber(i, 0, i + 1);
			book.setNumber(i, 1, 10 * (i + 1));
			book.setNumber(i, 2, i + 1);
		}
		// the same rows, the next column
		book.setArrayFormula(0, 3, 2, 3, "A1:A3*B1:B3");
		book.copyRange(0, 4, 2, 4, book, 0, 3, 2, 3);
		assertEquals("{=B1:B3*C1:C3}", book.getFormula(1, 4));
		assertEquals("10|40|90", column(book, 0, 2, 4));
		// the same columns, rows below
		book.setArrayFormula(5, 0, 5, 2, "TRANSPOSE(A1:A3)");
		book.copyRange(7, 0, 7, 2, book, 5, 0, 5, 2);
		assertEquals("{=TRANSPOSE(A3:A5)}", book.getFormula(7, 2));
		assertEquals("3|0|0", row(book, 7, 0, 2));
	}

	@Test
	void iterationThatDoesNotSettleStopsAtTheMaximumCount() throws Exception {
		WorkBook book = new WorkBook();
		book.setIterationEnabled(true);
		book.setIterationMax(10);
		book.setFormula(1, 0, "A2+1");
		assertEquals(10, book.getNumber(1, 0));
		book.recalc();
		assertEquals(20, book.getNumber(1, 0));
	}

	@Test
	void circularReferencesWithoutIterationStayAtZero() throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 9; i++)
			book.setNumber(i, 0, 1);
		book.setFormula(3, 1, "B4+1");
		book.setFormula(9, 0, "SUM(A1:A10)");
		// position only: not circular
		book.setFormula(9, 2, "ROWS(C1:C10)+ROW(C10)");
		for (int i = 0; i < 3; i++) {
			book.recalc();
			assertEquals(0, book.getNumber(3, 1));
			assertEquals(0, book.getNumber(9, 0));
			assertEquals(20, book.getNumber(9, 2));
		}
	}

	@Test
	void arrayFormulasAndIterationSettingsAreKeptInTheFiles(@TempDir Path dir) throws Exception {
		WorkBook book = new WorkBook();
		for (int i = 0; i < 3; i++) {
			book.setNumber(i, 0, i + 1);
			book.setNumber(i, 1, (i + 1) * 10);
		}
		book.setArrayFormula(0, 2, 2, 2, "A1:A3*B1:B3");
		// IF picks element by element; a book read takes its formulas as array formulas again
		book.setArrayFormula(3, 2, 3, 2, "SUM(IF(A1:A3>1,B1:B3))");
		assertEquals(50, book.getNumber(3, 2));
		// the binary formats keep a formula's parentheses
		book.setFormula(4, 2, "(A1+1)*2");
		book.setIterationEnabled(true);
		book.setIterationMax(7);
		for (String kind : new String[] { "xls", "xlsx" }) {
			String file = dir.resolve("array." + kind).toString();
			WorkBook back = new WorkBook();
			if (kind.equals("xls")) {
				book.write(file);
				back.read(file);
			} else {
				book.writeXLSX(file);
				back.readXLSX(file);
			}
			assertEquals("{=A1:A3*B1:B3}", back.getFormula(1, 2), kind);
			assertEquals("=(A1+1)*2", back.getFormula(4, 2), kind);
			back.setNumber(0, 0, 5);
			assertEquals("50|40|90|60", column(back, 0, 3, 2), kind);
			assertTrue(back.isIterationEnabled(), kind);
			assertEquals(7, back.getIterationMax(), kind);
		}
		WorkBook xlsb = RoundTrip.xlsb(book);
		assertEquals("=(A1+1)*2", xlsb.getFormula(4, 2));
		assertTrue(xlsb.isIterationEnabled());
		assertEquals(7, xlsb.getIterationMax());
		// and SpreadsheetML, by the range at the formula's first cell
		WorkBook xml = RoundTrip.xml(book);
		assertEquals("{=A1:A3*B1:B3}", xml.getFormula(1, 2));
		assertTrue(xml.isIterationEnabled());
		assertEquals(7, xml.getIterationMax());
		xml.setNumber(0, 0, 5);
		assertEquals("50|40|90|60", column(xml, 0, 3, 2));
	}

	@Test
	void referencesAcrossARangeOfSheetsAreComputedAndKeptInXlsAndXlsx(@TempDir Path dir) throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(4);
		book.setSheetName(1, "Sheet 2");
		for (int s = 0; s < 4; s++) {
			book.setNumber(s, 0, 0, s + 1);
			book.setNumber(s, 1, 1, 10 * (s + 1));
		}
		// the sheets between the two named, in either order, quoted where a name needs it
		book.setFormula(0, 5, 0, "SUM(Sheet3:Sheet1!A1)");
		book.setFormula(0, 5, 1, "SUM('Sheet1:Sheet 2'!A1:B2)");
		assertEquals("=SUM(Sheet1:Sheet3!A1)", book.getFormula(0, 5, 0));
		assertEquals("6|33", row(book, 5, 0, 1));
		for (String kind : new String[] { "xls", "xlsx" }) {
			String file = dir.resolve("sheets." + kind).toString();
			WorkBook back = new WorkBook();
			if (kind.equals("xls")) {
				book.write(file);
				back.read(file);
			} else {
				book.writeXLSX(file);
				back.readXLSX(file);
			}
			back.setNumber(2, 0, 0, 100);
			back.setNumber(1, 1, 1, 200);
			back.setSheet(0);
			assertEquals("=SUM('Sheet1:Sheet 2'!A1:B2)", back.getFormula(5, 1), kind);
			assertEquals("103|213", row(back, 5, 0, 1), kind);
		}
	}

	private static String row(WorkBook book, int row, int col1, int col2) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int c = col1; c <= col2; c++)
			text.append(c > col1 ? "|" : "").append(book.getText(row, c));
		return text.toString();
	}

	private static String column(WorkBook book, int row1, int row2, int col) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int r = row1; r <= row2; r++)
			text.append(r > row1 ? "|" : "").append(book.getText(r, col));
		return text.toString();
	}
}
