package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/**
 * Jobs 9 (sheets), 10 (ranges), 11 (sort and subtotals), 12 (find and replace) and 16 (defined
 * names), through WorkBook.
 */
class SheetOperationsTest {

	/** The sheets' names with the text of their A1, as "name:A1 name:A1 ...". */
	private static String sheets(WorkBook book) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < book.getNumSheets(); i++)
			s.append(i > 0 ? " " : "").append(book.getSheetName(i)).append(':').append(book.getText(i, 0, 0));
		return s.toString();
	}

	/** The texts of rows row1..row2, columns col1..col2 of the active sheet, a row to a "|". */
	private static String cells(WorkBook book, int row1, int col1, int row2, int col2) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int r = row1; r <= row2; r++) {
			if (r > row1)
				s.append('|');
			for (int c = col1; c <= col2; c++)
				s.append(c > col1 ? "," : "").append(book.getText(r, c));
		}
		return s.toString();
	}

	/** A 3 x 3 block of "a1".."c3" from A1. */
	private static WorkBook block() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				book.setText(r, c, "" + (char) ('a' + c) + (r + 1));
		return book;
	}

	// ---- job 9: sheets

	@Test
	void sheetsAreInsertedRenamedMovedCopiedDeletedHiddenAndColoured() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(1, "Data");
		book.setText(1, 0, 0, "data");
		book.insertSheets(1, 1);
		assertEquals("Sheet1: Sheet2: Data:data", sheets(book));
		assertEquals(2, book.findSheetByName("Data"));
		assertEquals(-1, book.findSheetByName("None"));

		book.setSheet(2);
		book.moveSheet(0);
		assertEquals("Data:data Sheet1: Sheet2:", sheets(book));
		assertEquals(0, book.getSheet());
		book.copySheet(3);
		assertEquals("Data:data Sheet1: Sheet2: Data (2):data", sheets(book));
		book.deleteSheets(1, 2);
		assertEquals("Data:data Data (2):data", sheets(book));

		book.setSheet(1);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		book.setSheet(0);
		book.setSheetTabColor(Color.RED);
		assertEquals(0xFF0000, book.getSheetTabColor());

		WorkBook read = RoundTrip.xls(book);
		assertEquals("Data:data Data (2):data", sheets(read));
		read.setSheet(1);
		assertEquals(WorkBook.SheetStateHidden, read.getHiddenState());
		read.setSheet(0);
		assertEquals(WorkBook.SheetStateShown, read.getHiddenState());
		assertEquals(0xFF0000, read.getSheetTabColor());
		// and through XLSB, the colour in the sheet's properties
		read = RoundTrip.xlsb(book);
		read.setSheet(0);
		assertEquals(0xFF0000, read.getSheetTabColor());
	}

	@Test
	void sheetsAreAppendedAfterTheLastAndKeepTheirCodeNamesThroughXls() throws Exception {
		WorkBook book = new WorkBook();
		book.insertSheets(1, 2);
		book.insertSheets(0, 1);
		assertEquals("Sheet4: Sheet1: Sheet2: Sheet3:", sheets(book));
		assertEquals("Sheet4: Sheet1: Sheet2: Sheet3:", sheets(RoundTrip.xls(book)));
	}

	/** A sheet named as a boolean or a cell is quoted in the formulas referring to it, which read back from XLSX and SpreadsheetML. */
	@Test
	void sheetsNamedAsValuesAreQuotedInFormulas() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setSheetName(1, "TRUE");
		book.setSheetName(2, "AB12");
		book.setNumber(1, 0, 0, 2);
		book.setFormula(0, 0, 0, "'TRUE'!A1+'AB12'!A1");
		assertEquals("='TRUE'!A1+'AB12'!A1", book.getFormula(0, 0, 0));
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xml(book) }) {
			read.setNumber(2, 0, 0, 3);
			read.recalc();
			assertEquals(5, read.getNumber(0, 0, 0));
		}
	}

	@Test
	void aSheetIsCopiedFromAnotherBookOverTheSheetGiven() throws Exception {
		WorkBook source = new WorkBook();
		source.setSheetName(0, "Prices");
		source.setText(0, 0, "pear");
		source.setNumber(0, 1, 2.5);
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText(1, 0, 0, "replaced");
		book.CopySheetFromBook(source, 0, 1);
		assertEquals("Sheet1: Prices:pear", sheets(book));
		assertEquals(2.5, book.getNumber(1, 0, 1));
		assertEquals("pear", source.getText(0, 0));
		// the height of the copy's last row is kept (rows below it are reset)
		source.setRowHeight(0, 600);
		book.CopySheetFromBook(source, 0, 1);
		assertEquals(600, book.getRowHeight(0));
	}

	@Test
	void aSheetCopiedFromAnotherBookKeepsItsPlaceAndIsWrittenToXls() throws Exception {
		WorkBook source = new WorkBook();
		source.setSheetName(0, "Prices");
		source.setText(0, 0, "pear");
		source.setNumber(0, 1, 2.5);
		RangeStyle style = source.getRangeStyle(0, 1, 0, 1);
		style.setFontBold(true);
		style.setCustomFormat("0.000");
		source.setRangeStyle(style, 0, 1, 0, 1);
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.CopySheetFromBook(source, 0, 1);
		assertEquals(1, book.getSheet());
		WorkBook read = RoundTrip.xls(book);
		assertEquals("Sheet1: Prices:pear", sheets(read));
		// the copy's formats are the book's own, written with it
		read.setSheet(1);
		assertEquals("2.500", read.getFormattedText(0, 1));
		assertTrue(read.getRangeStyle(0, 1, 0, 1).getFontBold());
	}

	/** A copied sheet has merged areas of its own, which stay where the source's move and are written with it, and the source's tab colour. */
	@Test
	void aCopiedSheetKeepsItsMergedAreasAndTabColour() throws Exception {
		WorkBook book = new WorkBook();
		book.setSheetTabColor(Color.GREEN);
		RangeStyle merge = book.getRangeStyle(1, 0, 2, 1);
		merge.setMergeCells(true);
		book.setRangeStyle(merge, 1, 0, 2, 1);
		book.copySheet(1);
		book.setSheet(0);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		WorkBook read = RoundTrip.xls(book);
		read.setSheet(1);
		assertEquals("A2:B3", read.getMergedRanges()[0].toString());
		assertEquals(0x00FF00, read.getSheetTabColor());
	}

	/** A copied sheet has conditional formats and validations of its own, their references to the sheet pointed at the copy. */
	@Test
	void aCopiedSheetKeepsItsConditionalFormatsAndValidations() throws Exception {
		WorkBook book = new WorkBook();
		book.setSelection(0, 0, 2, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeFormula);
		cf.setFormula1("Sheet1!$B$1>A1", 0, 0);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eDecimal);
		dv.setOperator(DataValidation.eGreater);
		dv.setFormula1("Sheet1!$C$1");
		book.setDataValidation(dv);
		book.copySheet(1);
		WorkBook other = new WorkBook(); // its sheet's own rule gives way to the copy's
		DataValidation own = other.CreateDataValidation();
		own.setType(DataValidation.eInteger);
		own.setFormula1("1");
		other.setSelection(0, 0, 2, 0);
		other.setDataValidation(own);
		other.CopySheetFromBook(book, 1, 0);
		for (WorkBook copied : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsx(book), other }) {
			copied.setSheet(copied.getNumSheets() - 1);
			copied.setSelection(0, 0, 2, 0);
			assertEquals("'Sheet1 (2)'!$B$1>A2", copied.getConditionalFormats()[0].getFormula1(1, 0));
			assertEquals("'Sheet1 (2)'!$C$1", copied.getValidation(1, 0).getFormula1());
		}
		book.setSheet(0);
		assertEquals("Sheet1!$C$1", book.getValidation(1, 0).getFormula1());
	}

	@Test
	void copiedSheetsKeepTheirFormulasPointedAtTheCopy() throws Exception {
		WorkBook book = new WorkBook();
		book.setSheetName(0, "Prices");
		book.setNumber(0, 0, 3);
		book.setFormula(0, 1, "A1*2");
		book.setFormula(0, 2, "Prices!A1+1");
		book.copySheet(1);
		WorkBook other = new WorkBook();
		other.CopySheetFromBook(book, 0, 0);
		assertEquals("='Prices (2)'!A1+1", book.getFormula(1, 0, 2));
		for (WorkBook copied : new WorkBook[] {book, other}) {
			int copy = copied.getNumSheets() - 1;
			copied.setNumber(copy, 0, 0, 10);
			copied.recalc();
			assertEquals("=A1*2", copied.getFormula(copy, 0, 1));
			assertEquals(20, copied.getNumber(copy, 0, 1));
			assertEquals(11, copied.getNumber(copy, 0, 2));
		}
		assertEquals(4, book.getNumber(0, 0, 2));
	}

	/** A copied sheet has its own copy of each name local to its source, its reference and the copy's formulas pointed at the copy. */
	@Test
	void aCopiedSheetHasItsOwnLocalNames() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 3);
		book.setDefinedName("Sheet1!Rate", "Sheet1!$A$1");
		book.setFormula(0, 1, "Rate*2");
		book.copySheet(1);
		book.setNumber(1, 0, 0, 10);
		book.recalc();
		assertEquals(20, book.getNumber(1, 0, 1));
		assertEquals(6, book.getNumber(0, 0, 1));
		assertEquals("Sheet1 (2)!Rate", book.getDefinedName(1));
		assertEquals("'Sheet1 (2)'!$A$1", book.getDefinedName("Sheet1 (2)!Rate"));
	}

	/** A copy's reference to a sheet of its source book that is not copied names that book (by its file name), also through XLS, XLSB, XLSX and SpreadsheetML. */
	@Test
	void aCopiedReferenceToASheetLeftBehindNamesItsBook() throws Exception {
		WorkBook source = new WorkBook();
		source.setNumSheets(2);
		source.setSheetName(1, "Other");
		source.setNumber(1, 0, 0, 7);
		source.setFormula(0, 0, 0, "Other!A1*2");
		WorkBook book = new WorkBook();
		book.CopySheetFromBook(source, 0, 0);
		assertEquals("=[Workbook]Other!A1*2", book.getFormula(0, 0, 0));
		assertEquals(14, book.getNumber(0, 0, 0));
		assertEquals("=[Workbook]Other!A1*2", RoundTrip.xls(book).getFormula(0, 0, 0));
		assertEquals("=[Workbook]Other!A1*2", RoundTrip.xlsb(book).getFormula(0, 0, 0));
		assertEquals("=[Workbook]Other!A1*2", RoundTrip.xlsx(book).getFormula(0, 0, 0));
		assertEquals("=[Workbook]Other!A1*2", RoundTrip.xml(book).getFormula(0, 0, 0));
		source.setWorkbookName("C:\\data\\Prices.xls");
		WorkBook named = new WorkBook();
		named.CopySheetFromBook(source, 0, 0);
		assertEquals("=[Prices.xls]Other!A1*2", RoundTrip.xls(named).getFormula(0, 0, 0));
	}

	@Test
	void theActiveSheetStaysActiveWhereSheetsMoveAroundIt() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setSheet(1);
		book.insertSheets(0, 1);
		assertEquals("Sheet2", book.getSheetName(book.getSheet()));
		book.setSheet(0);
		book.moveSheet(3);
		assertEquals(2, book.getSheet());
		book.setText(0, 0, "active");
		assertEquals("active", book.getText(book.findSheetByName("Sheet4"), 0, 0));
		// and it is the active sheet of the book written and read: XLS (WINDOW1's itabCur, its sixth field) and SpreadsheetML
		java.io.ByteArrayOutputStream xls = new java.io.ByteArrayOutputStream();
		book.write(xls);
		byte[] b = xls.toByteArray();
		int at = 0;
		while (!(b[at] == 0x3D && b[at + 1] == 0 && b[at + 2] == 18 && b[at + 3] == 0))
			at++;
		assertEquals(2, b[at + 14]);
		assertEquals(2, RoundTrip.xls(book).getSheet());
		assertEquals(2, RoundTrip.xml(book).getSheet());
	}

	@Test
	void aCopyIsNamedFreeAndTheLastVisibleSheetStays() throws Exception {
		WorkBook book = new WorkBook();
		book.setSheetName(0, "Data (2)");
		book.copySheet(1);
		book.copySheet(2);
		assertEquals("Data (2): Data (3): Data (4):", sheets(book));
		book.setSheet(1);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		book.setSheet(2);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		assertThrows(Exception.class, () -> book.deleteSheets(0, 1));
		assertEquals(3, book.getNumSheets());
	}

	// ---- job 10: ranges

	@Test
	void rangesAreCopiedInsertedDeletedClearedAndFilled() throws Exception {
		WorkBook book = block();
		book.copyRange(4, 0, 5, 1, 0, 0, 1, 1);
		assertEquals("a1,b1|a2,b2", cells(book, 4, 0, 5, 1));
		book.insertRange(1, 1, 1, 2, WorkBook.ShiftVertical);
		assertEquals("a1,b1,c1|a2,,|a3,b2,c2|,b3,c3", cells(book, 0, 0, 3, 2));
		book.deleteRange(1, 1, 1, 2, WorkBook.ShiftVertical);
		assertEquals("a1,b1,c1|a2,b2,c2|a3,b3,c3", cells(book, 0, 0, 2, 2));
		book.insertRange(0, 1, 0, 1, WorkBook.ShiftColumns);
		assertEquals("a1,,b1,c1", cells(book, 0, 0, 0, 3));
		book.deleteRange(0, 1, 0, 1, WorkBook.ShiftColumns);
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals("a2,b2,c2|a3,b3,c3", cells(book, 0, 0, 1, 2));
		book.clearRange(0, 1, 1, 1);
		assertEquals("a2,,c2|a3,,c3", cells(book, 0, 0, 1, 2));
		book.setSelection(0, 0, 2, 0);
		book.editCopyDown();
		assertEquals("a2|a2|a2", cells(book, 0, 0, 2, 0));
		book.setSelection(0, 0, 0, 2);
		book.editCopyRight();
		assertEquals("a2,a2,a2", cells(book, 0, 0, 0, 2));

		WorkBook other = new WorkBook();
		other.copyRange(1, 1, 1, 1, book, 1, 2, 1, 2);
		assertEquals("c3", other.getText(1, 1));
	}

	@Test
	void formulasFollowTheCellsMovedAndCopied() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		book.setFormula(2, 0, "SUM(A1:A2)");
		book.setFormula(0, 1, "A1*10");
		book.insertRange(1, 0, 1, 0, WorkBook.ShiftRows);
		book.setNumber(1, 0, 4);
		book.copyRange(1, 1, 2, 1, 0, 1, 0, 1);
		book.recalc();
		assertEquals("=SUM(A1:A3)", book.getFormula(3, 0));
		assertEquals(7, book.getNumber(3, 0));
		assertEquals("10|40|20", cells(book, 0, 1, 2, 1));
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows);
		book.recalc();
		assertEquals("=SUM(A1:A2)", book.getFormula(2, 0));
		assertEquals(6, book.getNumber(2, 0));
	}

	/**
	 * A validation and a conditional format move with their cells when rows or columns are inserted or deleted (their
	 * ranges and the references of their formulas), also in a file written after; they go with their last cells.
	 */
	@Test
	void validationsAndConditionalFormatsFollowTheirCells() throws Exception {
		WorkBook book = new WorkBook();
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eDecimal);
		dv.setOperator(DataValidation.eGreater);
		dv.setFormula1("$D$1+A5");
		book.setSelection(4, 1, 8, 1);
		book.setDataValidation(dv);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeFormula);
		cf.setFormula1("A5>$D$1", 4, 1);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		book.insertRange(4, 0, 5, 0, WorkBook.ShiftRows);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns);
		book.deleteRange(7, 0, 7, 0, WorkBook.ShiftRows);
		WorkBook read = RoundTrip.xlsx(book);
		for (WorkBook b : new WorkBook[] { book, read }) {
			assertEquals(DataValidation.eAny, b.getValidation(5, 2).getType());
			assertEquals("$E$1+B7", b.getValidation(9, 2).getFormula1());
			assertEquals(DataValidation.eAny, b.getValidation(10, 2).getType());
			b.setSelection(6, 2, 9, 2);
			assertEquals("B7>$E$1", b.getConditionalFormats()[0].getFormula1(6, 2));
			b.setSelection(10, 2, 10, 2);
			assertEquals(0, b.getConditionalFormats().length);
		}
		book.deleteRange(6, 0, 9, 0, WorkBook.ShiftRows);
		book.setSelection(6, 2, 6, 2);
		assertEquals(0, book.getConditionalFormats().length);
		assertEquals(DataValidation.eAny, book.getValidation(6, 2).getType());

		// a list on another sheet follows the cells it names
		book.setNumSheets(2);
		book.setSheet(1);
		DataValidation list = book.CreateDataValidation();
		list.setType(DataValidation.eUser);
		list.setFormula1("Sheet1!$A$3:$A$5");
		book.setDataValidationForCell(0, 0, list);
		book.setSheet(0);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		book.setSheet(1);
		assertEquals("Sheet1!$A$4:$A$6", book.getValidation(0, 0).getFormula1());
	}

	/** A reference to deleted cells only, from any sheet or a name, becomes #REF! (also through XLS); an area keeps the cells left. */
	/** Pasted formulas, and values pasted or cleared under formulas, are calculated with no call of recalc. */
	@Test
	void pastedAndClearedCellsAreCalculated() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setFormula(0, 1, "A1*2");
		book.setSelection(0, 1, 0, 3);
		book.editCopyRight();
		assertEquals("1,2,4,8", cells(book, 0, 0, 0, 3));
		book.setNumber(1, 0, 5);
		book.copyRange(0, 0, 0, 0, 1, 0, 1, 0);
		assertEquals("5,10,20,40", cells(book, 0, 0, 0, 3));
		book.clearRange(0, 0, 0, 0);
		assertEquals(",0,0,0", cells(book, 0, 0, 0, 3));
		book.setNumber(0, 0, 1);
		book.clearCell(0, 0);
		assertEquals(",0,0,0", cells(book, 0, 0, 0, 3));
	}

	/** A range copied to the clipboard, then let go: the worker that marked it gives the session's background thread back. */
	@Test
	void aClipboardRangeLetGoFreesTheBackgroundThread() throws Exception {
		com.selnotia.sheet.SheetEngine engine = com.selnotia.sheet.SheetEngine.Factory.create();
		engine.initialize();
		Sheet sheet = engine.getSheetAt(0);
		sheet.editCopy(0, 0, 1, 1);
		sheet.cancelClipboard();
		engine.getWorkbook().getEngine().getExecutor().submit(() -> {}).get(5, java.util.concurrent.TimeUnit.SECONDS);
	}

	@Test
	void referencesToDeletedCellsBecomeRefErrors() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setNumber(0, 2, 0, 3);
		book.setNumber(0, 3, 0, 4);
		book.setFormula(0, 0, 1, "A3*2");
		book.setFormula(0, 0, 2, "SUM(A3:A4)");
		book.setFormula(1, 0, 0, "IF(Sheet1!A3>0,1,2)");
		book.setDefinedName("Gone", "Sheet1!$A$3");
		book.setSheet(0);
		book.deleteRange(2, 0, 2, 0, WorkBook.ShiftRows);
		book.recalc();
		assertEquals("=#REF!*2", book.getFormula(0, 0, 1));
		assertEquals("#REF!", book.getText(0, 0, 1));
		assertEquals("=SUM(A3:A3)", book.getFormula(0, 0, 2));
		assertEquals(4, book.getNumber(0, 0, 2));
		assertEquals("=IF(#REF!>0,1,2)", book.getFormula(1, 0, 0));
		assertEquals("#REF!", book.getDefinedName("Gone"));
		assertEquals("=#REF!*2", RoundTrip.xls(book).getFormula(0, 0, 1));
	}

	/** Cells deleted without adjusting the formulas leave every reference naming the cells it named, in a formula that moves too. */
	@Test
	void cellsDeletedWithoutAdjustingLeaveTheReferences() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 4; r++)
			book.setNumber(r, 0, r + 1);
		book.setFormula(5, 2, "SUM(A1:A4)");
		book.deleteRange(1, 0, 1, 0, WorkBook.ShiftRows, false);
		book.recalc();
		assertEquals("=SUM(A1:A4)", book.getFormula(4, 2));
		assertEquals(8, book.getNumber(4, 2));
	}

	/** A range copied into another book names that book in its references to the source's other sheets and takes its formats into that book, also through XLS. */
	@Test
	void aRangeCopiedToAnotherBookLinksItsSource() throws Exception {
		WorkBook source = new WorkBook();
		source.setNumSheets(2);
		source.setNumber(1, 0, 0, 10);
		source.setFormula(0, 0, 0, "Sheet2!A1+1");
		RangeStyle style = source.getRangeStyle(0, 0, 0, 0);
		style.setFontBold(true);
		style.setCustomFormat("0.000");
		source.setRangeStyle(style, 0, 0, 0, 0);
		WorkBook book = new WorkBook();
		book.copyRange(0, 0, 0, 0, 0, source, 0, 0, 0, 0, 0, WorkBook.CopyAll);
		book.recalc();
		assertEquals("=[Workbook]Sheet2!A1+1", book.getFormula(0, 0, 0));
		assertEquals(11, book.getNumber(0, 0, 0));
		WorkBook read = RoundTrip.xls(book);
		assertEquals("=[Workbook]Sheet2!A1+1", read.getFormula(0, 0, 0));
		assertEquals("0.000", read.getRangeStyle(0, 0, 0, 0).getCustomFormat());
		assertTrue(read.getRangeStyle(0, 0, 0, 0).getFontBold());
	}

	/** A copied formula is its own: rows inserted move each copy's references once, and editing one leaves the other. */
	@Test
	void aCopiedFormulaIsItsOwn() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(1, 0, 2);
		book.setFormula(0, 1, "$A$2*10");
		book.copyRange(0, 3, 0, 3, 0, 1, 0, 1);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		book.setFormula(1, 1, "1");
		book.recalc();
		assertEquals("=$A$3*10", book.getFormula(1, 3));
		assertEquals(20, book.getNumber(1, 3));
	}

	/** An area moves with inserted cells only where it lies within their columns (rows); a whole column and the sheet's end stay. */
	@Test
	void areasAcrossInsertedCellsStay() throws Exception {
		WorkBook book = new WorkBook();
		book.setFormula(5, 5, "SUM(A1:A4)");
		book.setFormula(6, 5, "SUM(A1:C1)");
		book.setFormula(7, 5, "SUM(D:D)");
		book.setFormula(8, 5, "SUM(E5:E1048576)");
		String wholeColumn = book.getFormula(7, 5);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftHorizontal);
		book.insertRange(0, 1, 0, 1, WorkBook.ShiftVertical);
		assertEquals("=SUM(A1:A4)|=SUM(B1:D1)", book.getFormula(5, 5) + "|" + book.getFormula(6, 5));
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals(wholeColumn, book.getFormula(8, 5));
		assertEquals("=SUM(E6:E1048576)", book.getFormula(9, 5));
	}

	/** A reference over a span of sheets stays when cells move on one of its sheets; one to that sheet alone follows. */
	@Test
	void aSpanOfSheetsStaysWhenRowsAreInsertedOnOneOfThem() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setFormula(0, 0, 0, "SUM(Sheet2:Sheet3!B2)");
		book.setFormula(0, 1, 0, "Sheet2!B2");
		book.setSheet(1);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals("=SUM(Sheet2:Sheet3!B2)|=Sheet2!B3", book.getFormula(0, 0, 0) + "|" + book.getFormula(0, 1, 0));
	}

	@Test
	void copiesTakeValuesFormulasOrFormatsAsAsked() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 4);
		book.setFormula(0, 1, "A1+1");
		RangeStyle bold = book.getRangeStyle(0, 1, 0, 1);
		bold.setFontBold(true);
		book.setRangeStyle(bold, 0, 1, 0, 1);
		book.setNumber(2, 2, 7);

		book.copyRange(0, 2, 4, 2, 4, book, 0, 0, 1, 0, 1, WorkBook.CopyValues);
		assertEquals("5", book.getText(2, 4));
		assertEquals("5", book.getFormula(2, 4));
		assertEquals(false, book.getRangeStyle(2, 4, 2, 4).getFontBold());
		book.copyRange(0, 2, 3, 2, 3, book, 0, 0, 1, 0, 1, WorkBook.CopyFormulas);
		book.recalc();
		assertEquals("=C3+1", book.getFormula(2, 3));
		assertEquals(8, book.getNumber(2, 3));
		book.copyRange(0, 2, 5, 2, 5, book, 0, 0, 1, 0, 1, WorkBook.CopyFormats);
		assertEquals(true, book.getRangeStyle(2, 5, 2, 5).getFontBold());
		assertEquals("", book.getText(2, 5));

		book.clearCell(0, 1);
		assertEquals("", book.getText(0, 1));
		assertEquals(false, book.getRangeStyle(0, 1, 0, 1).getFontBold());
	}

	// ---- job 11: sort and subtotals

	/** Fruit and quantity in A2:B6 under a header row. */
	private static WorkBook fruit() throws Exception {
		WorkBook book = new WorkBook();
		String[] names = { "pear", "apple", "fig", "apple", "pear" };
		double[] qty = { 3, 1, 5, 4, 2 };
		book.setText(0, 0, "Fruit");
		book.setText(0, 1, "Qty");
		for (int i = 0; i < names.length; i++) {
			book.setText(i + 1, 0, names[i]);
			book.setNumber(i + 1, 1, qty[i]);
		}
		return book;
	}

	@Test
	void rowsAreSortedByKeysAndSubtotalledByGroup() throws Exception {
		WorkBook book = fruit();
		book.sort(1, 0, 5, 1, true, 1, -2, 0);
		assertEquals("apple,4|apple,1|fig,5|pear,3|pear,2", cells(book, 1, 0, 5, 1));
		book.sort(1, 0, 5, 1, true, new int[] { 2 });
		assertEquals("apple,1|pear,2|pear,3|apple,4|fig,5", cells(book, 1, 0, 5, 1));

		book = fruit();
		book.sort(1, 0, 5, 1, true, 1, 0, 0);
		book.subTotal(1, 0, 5, 1, 0, new int[] { 1 });
		book.recalc();
		assertEquals("Fruit,Qty|apple,1|apple,4|apple Total,5|fig,5|fig Total,5|pear,3|pear,2|pear Total,5",
				cells(book, 0, 0, 8, 1));
		assertEquals("=SUBTOTAL(9,$B$2:$B$3)", book.getFormula(3, 1));
		assertEquals("Grand Total", book.getText(9, 0));
		assertEquals("=SUBTOTAL(9,$B$2:$B$9)", book.getFormula(9, 1));
		// the groups lie one level below their totals, and those below the grand total
		assertEquals(3, book.getRowOutlineLevel(1));
		assertEquals(2, book.getRowOutlineLevel(3));
		assertEquals(0, book.getRowOutlineLevel(9));
		assertEquals(false, book.isRowHidden(1));

		// the last group is totalled even where the row below the range holds its key
		book = fruit();
		book.sort(1, 0, 5, 1, true, 1, 0, 0);
		book.subTotal(1, 0, 4, 1, 0, new int[] { 1 });
		book.recalc();
		assertEquals("pear,3|pear Total,3|Grand Total,13|pear,2", cells(book, 6, 0, 9, 1));
	}

	@Test
	void columnsAreSortedByTheirKeyRow() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 3);
		book.setNumber(0, 1, 1);
		book.setNumber(0, 2, 2);
		book.setText(1, 0, "c");
		book.setText(1, 1, "a");
		book.setText(1, 2, "b");
		book.sort(0, 0, 1, 2, false, -1, 0, 0);
		assertEquals("3,2,1|c,b,a", cells(book, 0, 0, 1, 2));
	}

	// ---- job 12: find and replace

	@Test
	void textIsFoundAndReplaced() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "alpha");
		book.setText(2, 1, "beta");
		book.setText(3, 3, "alphabet");
		book.setNumber(4, 0, 123);
		RangeArea found = book.find(0, 0, "bet");
		assertEquals("2,1", found.getRow1() + "," + found.getCol1());
		found = book.find(1, 0, "alpha");
		assertEquals("3,3", found.getRow1() + "," + found.getCol1());
		found = book.find(0, 0, "23");
		assertEquals("4,0", found.getRow1() + "," + found.getCol1());
		assertNull(book.find(0, 0, "bet", true));
		assertNull(book.find(0, 0, "ALPHA"));

		book.replace("alpha", "A", true);
		assertEquals("A", book.getText(0, 0));
		assertEquals("alphabet", book.getText(3, 3));
		book.replace("bet", "BET");
		assertEquals("BETa", book.getText(2, 1));
		assertEquals("alphaBET", book.getText(3, 3));
		book.replace("12", "7");
		assertEquals(73, book.getNumber(4, 0));
	}

	/** A '*' takes as much text as it can: "ap*" is the whole of "apple", and replaces all that follows. */
	@Test
	void aWildcardStarMatchesTheRestOfTheCell() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "apple");
		book.setText(1, 0, "banana split");
		assertEquals(0, book.find(0, 0, "ap*", true).getRow1());
		book.replace("ba*", "X");
		assertEquals("X", book.getText(1, 0));
		// a lone '*' replaces each cell's text once (it looped on the empty match after it)
		book.replace("*", "z");
		assertEquals("z", book.getText(0, 0));
	}

	/** A search that starts below or right of the used cells, or on an empty sheet, finds nothing, with no error printed. */
	@Test
	void aSearchPastTheUsedCellsFindsNothing() throws Exception {
		WorkBook book = new WorkBook();
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(printed));
		try {
			book.replace("a", "b");
			book.setText(0, 0, "alpha");
			assertNull(book.find(5, 0, "alpha"));
			assertNull(book.find(0, 5, "alpha", true));
		} finally {
			System.setErr(err);
		}
		assertEquals("", printed.toString());
	}

	// ---- job 16: defined names

	@Test
	void definedNamesAreSetReadUsedAndDeleted() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 2);
		book.setNumber(1, 0, 3);
		book.setNumber(2, 0, 5);
		book.setDefinedName("Data", "Sheet1!$A$1:$A$3");
		book.setDefinedName("Rate", "0.5");
		assertEquals(2, book.getDefinedNameCount());
		assertEquals("Data", book.getDefinedName(0));
		assertEquals("Sheet1!$A$1:$A$3", book.getDefinedName("Data"));
		book.setFormula(4, 0, "SUM(Data)*Rate");
		book.recalc();
		assertEquals(5, book.getNumber(4, 0));

		book.setDefinedName("Data", "Sheet1!$A$1:$A$2");
		book.recalc();
		assertEquals(2.5, book.getNumber(4, 0));
		book.setSelection("Data");
		RangeArea selected = book.getSelection();
		assertEquals("0,0-1,0", selected.getRow1() + "," + selected.getCol1() + "-" + selected.getRow2() + "," + selected.getCol2());
		assertThrows(Exception.class, () -> book.setDefinedName("1st", "1"));

		// a function newer than BIFF8 leaves no name in the file; a name not defined yet stays the formula's
		book.setFormula(5, 0, "IFERROR(1/0,Rate)+EDATE(1,0)*0");
		book.setFormula(6, 0, "Later*2");

		WorkBook read = RoundTrip.xls(book);
		assertEquals(3, read.getDefinedNameCount());
		assertEquals("0.5", read.getText(5, 0));
		assertEquals("=Later*2", read.getFormula(6, 0));
		assertEquals("Sheet1!$A$1:$A$2", read.getDefinedName("Data"));
		assertEquals("=SUM(Data)*Rate", read.getFormula(4, 0));
		assertEquals(2.5, read.getNumber(4, 0));

		book.deleteDefinedName("Rate");
		book.recalc();
		assertEquals("#NAME?", book.getText(4, 0));
	}

	/** A sheet's own name is reached from another sheet through that sheet's name. */
	@Test
	void aSheetsNameIsUsedFromAnotherSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setNumber(0, 0, 0, 5);
		book.setDefinedName("Sheet1!Loc", "Sheet1!$A$1");
		book.setFormula(1, 0, 0, "Sheet1!Loc*2");
		book.recalc();
		assertEquals("Sheet1!Loc", book.getDefinedName(0));
		assertEquals("=Sheet1!Loc*2", book.getFormula(1, 0, 0));
		assertEquals(10, book.getNumber(1, 0, 0));
		assertEquals("=Sheet1!Loc*2", RoundTrip.xls(book).getFormula(1, 0, 0));
	}

	/** A relative reference in a name is taken from the active cell, and keeps its offset when rows are inserted. */
	@Test
	void aRelativeNameKeepsItsOffset() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(2, 0, 3);
		book.setSelection(0, 1, 0, 1);
		book.setDefinedName("Left", "Sheet1!A1");
		book.setFormula(2, 1, "Left*10");
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		book.recalc();
		assertEquals(30, book.getNumber(3, 1));
	}

	/** A name's formula is an array formula wherever it is used (also read from a file); the same text in a cell takes its row's cell. */
	@Test
	void aNamesFormulaIsCalculatedElementByElement() throws Exception {
		WorkBook book = new WorkBook();
		double[] values = { 4, 1, 3, 2 };
		for (int r = 0; r < 4; r++)
			book.setNumber(r, 0, values[r]);
		book.setDefinedName("Nums", "Sheet1!$A$1:$A$4");
		book.setDefinedName("Twice", "Nums*2");
		book.setFormula(0, 2, "SUM(Twice)");
		book.setFormula(1, 2, "INDEX(Twice,2)");
		book.setFormula(2, 2, "SUM(Nums*2)");
		for (WorkBook b : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsb(book), RoundTrip.xml(book) }) {
			b.recalc();
			assertEquals("20 2 6", b.getText(0, 2) + " " + b.getText(1, 2) + " " + b.getText(2, 2));
		}
	}
}
