package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.selnotia.data.SXQuery;
import com.selnotia.pivot.PivotArea;
import com.selnotia.pivot.PivotAreaReader2;
import com.selnotia.pivot.PivotAreaWriter;
import com.selnotia.sheet.BiffReader;
import com.selnotia.sheet.BinaryWriter;

/** Jobs 23 (pivot tables from a range), 24 (from a SQL query) and 26 (auto filter), through WorkBook. */
class PivotAndFilterTest {

	private static final Object[][] SALES = { { "East", "Pen", 3 }, { "West", "Pen", 5 }, { "East", "Ink", 7 },
			{ "West", "Ink", 11 }, { "East", "Pen", 13 } };

	/** Sheet 1 holds the list: a header row, then SALES. */
	private static WorkBook bookWithSales() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText(0, 0, 0, "Region");
		book.setText(0, 0, 1, "Product");
		book.setText(0, 0, 2, "Qty");
		for (int r = 0; r < SALES.length; r++) {
			book.setText(0, r + 1, 0, (String) SALES[r][0]);
			book.setText(0, r + 1, 1, (String) SALES[r][1]);
			book.setNumber(0, r + 1, 2, (Integer) SALES[r][2]);
		}
		return book;
	}

	/** The text of the row of sheet from col on, cells joined by "|". */
	private static String row(WorkBook book, int sheet, int row, int col, int count) throws Exception {
		StringBuilder text = new StringBuilder();
		for (int c = col; c < col + count; c++)
			text.append(c > col ? "|" : "").append(book.getText(sheet, row, c));
		return text.toString();
	}

	@Test
	void pivotOfARangeTotalsItsRowsAndColumns() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 2, 1);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Product", pivot.getArea(BookPivotRange.column));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));

		// the table stands where it was asked for: sheet 2, from B3
		assertEquals(2, book.getNumSheets());
		assertEquals("Product", book.getText(1, 2, 2));
		assertEquals("Region|Ink|Pen", row(book, 1, 3, 1, 3));
		assertEquals("East|7|16|23", row(book, 1, 4, 1, 4));
		assertEquals("West|11|5|16", row(book, 1, 5, 1, 4));
		assertEquals(39, book.getNumber(1, 6, 4), 0);
		RangeArea area = pivot.getRangeArea();
		assertEquals(2, area.getRow1());
		assertEquals(6, area.getRow2());
		assertNotNull(book.getActivePivotRange(4, 2));
		assertNull(book.getActivePivotRange(20, 20));
		// a formula on another sheet reads a total of the table
		book.setFormula(0, 8, 0, "GETPIVOTDATA(\"Qty\",Sheet2!B3,\"Region\",\"West\",\"Product\",\"Ink\")");
		assertEquals(11, book.getNumber(0, 8, 0), 0);

		// a field of numbers on the rows: each line shows its own number
		book = bookWithSales();
		pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Qty", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		assertEquals("3|3", row(book, 1, 1, 0, 2));
		assertEquals("13|13", row(book, 1, 5, 0, 2));

		// the row field's own number format shows its items in it, through XLSX too
		book = bookWithSales();
		pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Qty", pivot.getArea(BookPivotRange.row)).setNumberFormatting("0.0");
		pivot.addField("Region", pivot.getArea(BookPivotRange.data));
		pivot.refresh();
		assertEquals("3.0", book.getText(1, 1, 0));
		WorkBook read = RoundTrip.xlsx(book);
		read.setSheet(1);
		read.getActivePivotRange(1, 0).refresh();
		assertEquals("13.0", read.getText(1, 5, 0));

		// the row grand totals are the column at the right, the column grand totals the last line
		book = bookWithSales();
		pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Product", pivot.getArea(BookPivotRange.column));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.setShowRowGrandTotal(false);
		pivot.refresh();
		assertEquals("East|7|16|", row(book, 1, 2, 0, 4));
		assertEquals("|18|21|", row(book, 1, 4, 0, 4));
		pivot.setShowRowGrandTotal(true);
		pivot.setShowColGrandTotal(false);
		pivot.refresh();
		assertEquals("West|11|5|16", row(book, 1, 3, 0, 4));
		assertEquals("|||", row(book, 1, 4, 0, 4));
	}

	@Test
	void sourceAndTableFollowInsertedRows() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange("Sheet1!A1:C6", "Sheet2!B3");
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		// a row inserted among the records: the source grows, the last record stays in it
		book.setSheet(0);
		book.insertRange(3, 0, 3, 2, WorkBook.ShiftRows);
		book.setText(0, 3, 0, "West");
		book.setText(0, 3, 1, "Pen");
		book.setNumber(0, 3, 2, 100);
		pivot.refresh();
		assertEquals("East|23|West|116|139", row(book, 1, 3, 1, 2) + "|" + row(book, 1, 4, 1, 2) + "|" + book.getText(1, 5, 2));
		// rows inserted above the table: it goes down with its cells, the cells above it are left alone
		book.setSheet(1);
		book.insertRange(0, 0, 1, 0, WorkBook.ShiftRows);
		book.setText(1, 2, 1, "kept");
		book.getActivePivotRange(5, 1).refresh();
		assertEquals("kept|Region|East|23|West|116", book.getText(1, 2, 1) + "|" + row(book, 1, 4, 1, 1) + "|"
				+ row(book, 1, 5, 1, 2) + "|" + row(book, 1, 6, 1, 2));
		// a file written after keeps the grown source
		WorkBook read = RoundTrip.xlsx(book);
		read.setSheet(1);
		read.getActivePivotRange(5, 1).refresh();
		assertEquals(139, read.getNumber(1, 7, 2), 0);
	}

	@Test
	void dataFieldsOfOneFieldSumAndCount() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange("Sheet1!A1:C6", "Sheet2!A1");
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		BookPivotField count = pivot.getArea(BookPivotRange.data).getField(1);
		assertEquals(BookPivotField.SummarizeCalcSum, count.getSummarizeFieldCalcType());

		count.setSummarizeFieldCalcType(BookPivotField.SummarizeCalcCount, "Count of Qty");
		pivot.getArea(BookPivotRange.data).getField(0).setNumberFormatting("0.00");
		pivot.refresh();
		assertEquals(BookPivotField.SummarizeCalcCount, count.getSummarizeFieldCalcType());
		// a line of headers above the two data fields' columns (a field's own name shown); the sums
		// in their number format
		assertEquals("Count of Qty", book.getText(1, 1, 2));
		assertEquals("East|23.00|3", row(book, 1, 2, 0, 3));
		assertEquals("West|16.00|2", row(book, 1, 3, 0, 3));
		assertEquals("|39.00|5", row(book, 1, 4, 0, 3));
		assertEquals(39, book.getNumber(1, 4, 1), 0);

		// through XLSB, written again as read, and refreshed: the functions and the number format kept
		WorkBook read = RoundTrip.xlsb(RoundTrip.xlsb(book));
		read.setSheet(1);
		read.getActivePivotRange(2, 1).refresh();
		assertEquals("East|23.00|3", row(read, 1, 2, 0, 3));
	}

	@Test
	void dataShownAsSharesOfTheTotals() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Product", pivot.getArea(BookPivotRange.column));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		BookPivotField qty = pivot.getArea(BookPivotRange.data).getField(0);
		qty.setShowDataAs(com.selnotia.enums.ShowDataAs.PercentOfTotal);
		pivot.refresh();
		// East's Pen (3 + 13) of 39; East's total 23 of 39; the grand total is the whole
		assertEquals(16 / 39.0, book.getNumber(1, 2, 2), 1e-12);
		assertEquals(23 / 39.0, book.getNumber(1, 2, 3), 1e-12);
		assertEquals(1, book.getNumber(1, 4, 3), 1e-12);
		qty.setShowDataAs(com.selnotia.enums.ShowDataAs.PercentOfColumn);
		pivot.refresh();
		assertEquals(11 / 18.0, book.getNumber(1, 3, 1), 1e-12);

		// beside another data field (the data items on the columns, no grand total there)
		book = bookWithSales();
		pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.getArea(BookPivotRange.data).getField(1).setShowDataAs(com.selnotia.enums.ShowDataAs.PercentOfTotal);
		pivot.refresh();
		assertEquals(23 / 39.0, book.getNumber(1, 2, 2), 1e-12);
	}

	@Test
	void nestedRowFieldsGetSubtotals() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Product", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		assertEquals("East|Ink|7", row(book, 1, 1, 0, 3));
		assertEquals("|Pen|16", row(book, 1, 2, 0, 3));
		assertEquals(23, book.getNumber(1, 3, 2), 0);
		assertEquals("West|Ink|11", row(book, 1, 4, 0, 3));
		assertEquals(16, book.getNumber(1, 6, 2), 0);
		assertEquals(39, book.getNumber(1, 7, 2), 0);

		pivot.getField("Region").setSubTotalType(BookPivotField.SubTotalTypeNone);
		// the classic layout: its drop zones, not compact
		pivot.setCompact(false);
		pivot.setInGridZone(true);
		pivot.refresh();
		assertEquals("West|Ink|11", row(book, 1, 3, 0, 3));
		assertEquals(39, book.getNumber(1, 5, 2), 0);

		// a field whose settings were changed is written with a number format the styles part numbers
		// (Excel takes no negative numFmtId)
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		assertFalse(RoundTrip.part(out.toByteArray(), "xl/pivotTables/pivotTable1.xml").contains("numFmtId=\"-"));

		// read from XLSX and refreshed, a line lists the inner items that have records in it only
		WorkBook read = RoundTrip.xlsx(book);
		read.setText(0, 2, 1, "Cap");
		read.setSheet(1);
		read.getActivePivotRange(1, 1).refresh();
		assertTrue(read.getActivePivotRange(1, 1).isInGridZone());
		assertEquals("West|Ink|11", row(read, 1, 3, 0, 3));
		assertEquals("|Cap|5", row(read, 1, 4, 0, 3));
		assertEquals(39, read.getNumber(1, 5, 2), 0);
	}

	@Test
	void hiddenItemsLeaveTheTotals() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 3, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		BookPivotField region = pivot.getField("Region");
		region.setFieldItemHidden(1, true);
		pivot.refresh();
		assertEquals("East|23", row(book, 1, 4, 0, 2));
		assertEquals(23, book.getNumber(1, 5, 1), 0);

		// a page field whose item Ink is hidden keeps the records of Pen only
		region.setFieldItemHidden(1, false);
		BookPivotField product = pivot.addField("Product", pivot.getArea(BookPivotRange.page));
		assertEquals("Ink,Pen", String.join(",", product.getFieldItems()));
		product.setFieldItemHidden(0, true);
		pivot.refresh();
		assertEquals("Product", book.getText(1, 1, 0));
		assertEquals("East|16", row(book, 1, 4, 0, 2));
		assertEquals("West|5", row(book, 1, 5, 0, 2));
		assertEquals(21, book.getNumber(1, 6, 1), 0);
	}

	@Test
	void calculatedFieldsWorkOnSumsAndCalculatedItemsOnItems() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addCalcField("Square", "=Qty*Qty");
		pivot.addField("Square", pivot.getArea(BookPivotRange.data));
		pivot.getField("Region").addCalcItem("Gap", "=East-West");
		pivot.refresh();
		// the formula over the field's sum in each cell (23*23), not the sum of its record values
		assertEquals("East|529", row(book, 1, 1, 0, 2));
		assertEquals("West|256", row(book, 1, 2, 0, 2));
		assertEquals("Gap|273", row(book, 1, 3, 0, 2));
		assertEquals(1521, book.getNumber(1, 4, 1), 0);

		// a book whose calculated field holds a constant reads back from XLSB (with the table's cells)
		pivot.addCalcField("Double", "=Qty*2");
		assertEquals("East|529", row(RoundTrip.xlsb(book), 1, 1, 0, 2));

		// the calculated field and item go through XLSX files and work there
		WorkBook read = RoundTrip.xlsx(RoundTrip.xlsx(book));
		read.setNumber(0, 1, 2, 10);
		read.setSheet(1);
		read.getActivePivotRange(1, 1).refresh();
		assertEquals("East|900", row(read, 1, 1, 0, 2));
		assertEquals("Gap|644", row(read, 1, 3, 0, 2));
	}

	/**
	 * Calculated fields joining with &: a total joined with a negative number gives no number, as an error cell, and the
	 * table is built; one joining numbers goes through XLSX and works there.
	 */
	@Test
	void calculatedFieldsJoiningWithAmpersandShowAnErrorOrTheirNumberAndGoThroughXlsx() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addCalcField("Joined", "=Qty&-1");
		pivot.addCalcField("Tens", "=Qty&0");
		pivot.addField("Joined", pivot.getArea(BookPivotRange.data));
		pivot.addField("Tens", pivot.getArea(BookPivotRange.data));
		pivot.refresh();
		assertEquals("East", book.getText(1, 2, 0));
		assertTrue(book.getText(1, 2, 1).startsWith("#"));
		assertEquals(230, book.getNumber(1, 2, 2), 0);

		WorkBook read = RoundTrip.xlsx(book);
		read.setSheet(1);
		read.getActivePivotRange(1, 1).refresh();
		assertEquals(230, read.getNumber(1, 2, 2), 0);
	}

	@Test
	void refreshReadsTheChangedSource() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Product", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		assertEquals("Ink|18", row(book, 1, 1, 0, 2));

		// an item leaves the source (Ink of row 5 becomes Cap) and one comes in
		book.setText(0, 4, 1, "Cap");
		book.setText(0, 3, 1, "Cap");
		book.setNumber(0, 1, 2, 100);
		pivot.refresh();
		assertEquals("Pen|118", row(book, 1, 1, 0, 2));
		assertEquals("Cap|18", row(book, 1, 2, 0, 2));
		assertEquals(136, book.getNumber(1, 3, 1), 0);

		// a table read from XLSX shows its totals in its data field's number format, on a line new to them too
		pivot.getArea(BookPivotRange.data).getField(0).setNumberFormatting("0.00");
		pivot.refresh();
		WorkBook read = RoundTrip.xlsx(book);
		read.setText(0, 2, 1, "Box");
		read.setSheet(1);
		read.getActivePivotRange(1, 1).refresh();
		assertEquals("136.00", read.getText(1, 4, 1));
	}

	/** A copied sheet holds a table of its own: refreshed and changed, it leaves the source sheet's one as it was. */
	@Test
	void aCopiedSheetsTableIsItsOwn() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 5, 2, 1, 0, 0);
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		book.setSheet(1);
		book.copySheet(2);
		book.setNumber(0, 1, 2, 103);
		book.setSheet(2);
		BookPivotRange copy = book.getActivePivotRange(1, 0);
		copy.refresh();
		copy.addField("Product", copy.getArea(BookPivotRange.column));
		assertEquals("East|7|116|123", row(book, 2, 2, 0, 4));
		assertEquals("East|23|", row(book, 1, 1, 0, 3));
	}

	@Test
	void pivotGoesThroughXlsAndXlsb() throws Exception {
		for (int xlsb = 0; xlsb < 2; xlsb++) {
			WorkBook book = bookWithSales();
			BookPivotRange pivot = book.addPivotRange("Sheet1!A1:C6", "Sheet2!B2");
			pivot.addField("Region", pivot.getArea(BookPivotRange.row));
			pivot.addField("Product", pivot.getArea(BookPivotRange.column));
			pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
			pivot.getField("Region").setSortType(BookPivotField.SortDescend);
			pivot.getArea(BookPivotRange.data).getField(0).setNumberFormatting("0.0");
			pivot.setErrorCaption(true, "n/a");
			pivot.setMissingCaption(true, "-");
			pivot.setShowDrill(false);
			pivot.refresh();

			// read from XLS (XLSB), written as it was read and read again: its fields on their axes, its totals in
			// the data field's number format
			WorkBook read = xlsb == 0 ? RoundTrip.xls(RoundTrip.xls(book)) : RoundTrip.xlsb(RoundTrip.xlsb(book));
			read.setSheet(1);
			BookPivotRange found = read.getActivePivotRange(3, 2);
			assertNotNull(found);
			assertEquals("Region", found.getArea(BookPivotRange.row).getField(0).getName());
			assertEquals("Product", found.getArea(BookPivotRange.column).getField(0).getName());
			assertEquals(1, found.getArea(BookPivotRange.data).getFieldCount());
			assertEquals("East|7.0|16.0|23.0", row(read, 1, 4, 1, 4));
			// the captions of errors and empty cells, no drill down
			assertEquals("n/a", found.getErrorCaption());
			assertEquals("-", found.getMissingCaption());
			assertFalse(found.isShowDrill());

			// a change of the source, refreshed: a new item takes its place in the descending order, empty
			// cells show their caption
			read.setNumber(0, 1, 2, 103);
			read.setText(0, 2, 0, "North");
			found.refresh();
			assertEquals("West|11.0|-|11.0", row(read, 1, 3, 1, 4));
			assertEquals("North|-|5.0|5.0", row(read, 1, 4, 1, 4));
			assertEquals("East|7.0|116.0|123.0", row(read, 1, 5, 1, 4));
			assertEquals("139.0", read.getText(1, 6, 4));
		}
	}

	/** A field named in the table (its caption over the cache field's name) keeps that name through XLSB. */
	@Test
	void aFieldsOwnNameGoesThroughXlsb() throws Exception {
		WorkBook book = bookWithSales();
		BookPivotRange pivot = book.addPivotRange("Sheet1!A1:C6", "Sheet2!B2");
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		book.writeXLSX(file);
		WorkBook named = new WorkBook();
		named.readXLSX(new java.io.ByteArrayInputStream(RoundTrip.replaced(file.toByteArray(), "xl/pivotTables/pivotTable1.xml",
				"<pivotField axis=\"axisRow\"", "<pivotField name=\"Area\" axis=\"axisRow\"")));
		WorkBook read = RoundTrip.xlsb(named);
		read.setSheet(1);
		assertEquals("Area", read.getActivePivotRange(3, 2).getArea(BookPivotRange.row).getField(0).getName());
	}

	/** A pivot area's axis and field position, written in the binary form (as XLSB formats are), read back each in its place. */
	@Test
	void aPivotAreasAxisAndPositionGoThroughTheBinaryForm() throws Exception {
		PivotArea area = new PivotArea();
		area.setAxis(2);
		area.setFieldPosition(3);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BinaryWriter writer = new BinaryWriter(null, null);
		writer.setOutput(out);
		new PivotAreaWriter().writeBinaryArea(area, writer);
		BiffReader reader = new BiffReader(null, null);
		reader.setInput(new java.io.ByteArrayInputStream(out.toByteArray()));
		reader.nextRecord();
		PivotArea read = new PivotAreaReader2(reader).readArea(new PivotArea(), null);
		assertEquals(2, read.getAxis());
		assertEquals(3, read.getFieldPosition());
	}

	/** An XLSX whose records hold a field's numbers themselves, not items (as the spreadsheet writes a data field): each record keeps its own number. */
	@Test
	void numbersHeldInTheRecordsOfAnXlsxAreEachRecordsOwn() throws Exception {
		WorkBook book = bookWithSales();
		// the quantities 3 and 5 alone, each met again
		book.setNumber(0, 3, 2, 3);
		book.setNumber(0, 4, 2, 5);
		book.setNumber(0, 5, 2, 3);
		BookPivotRange pivot = book.addPivotRange("Sheet1!A1:C6", "Sheet2!B2");
		pivot.addField("Region", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		book.writeXLSX(file);
		byte[] numbers = RoundTrip.replaced(file.toByteArray(), "xl/pivotCache/pivotCacheDefinition1.xml",
				" count=\"2\"><n v=\"3.0\" ></n><n v=\"5.0\" ></n></sharedItems>", "/>");
		numbers = RoundTrip.replaced(numbers, "xl/pivotCache/pivotCacheRecords1.xml", "<x v=\"0\"/></r>", "<n v=\"3\"/></r>");
		numbers = RoundTrip.replaced(numbers, "xl/pivotCache/pivotCacheRecords1.xml", "<x v=\"1\"/></r>", "<n v=\"5\"/></r>");
		WorkBook read = new WorkBook();
		read.readXLSX(new java.io.ByteArrayInputStream(numbers));
		read.setSheet(1);
		BookPivotRange found = read.getActivePivotRange(3, 2);
		found.addField("Product", found.getArea(BookPivotRange.column));
		assertEquals("East|3|6|9", row(read, 1, 3, 1, 4));
	}

	@Test
	void pivotOfASqlQuery() throws Exception {
		try (Connection db = salesDb("jdbc:h2:mem:pivot;DB_CLOSE_DELAY=-1")) {
			// a field takes the name the query gives its column (AS)
			PreparedStatement query = db.prepareStatement("SELECT region, product, qty AS amount FROM sales WHERE qty > ?");
			query.setInt(1, 0);
			WorkBook book = new WorkBook();
			BookPivotRange pivot = book.addPivotRange(new SXQuery(query, query.executeQuery()), 0, 2, 0);
			assertEquals(3, pivot.getFieldCount());
			pivot.addField("REGION", pivot.getArea(BookPivotRange.row));
			pivot.addField("AMOUNT", pivot.getArea(BookPivotRange.data));
			assertEquals("East|23", row(book, 0, 3, 0, 2));
			assertEquals("West|16", row(book, 0, 4, 0, 2));
			assertEquals(39, book.getNumber(0, 5, 1), 0);

			// a new query for the table: its layout stays, its totals are the new rows'
			insert(db, new Object[][] { { "North", "Ink", 17 } });
			PreparedStatement again = db.prepareStatement("SELECT region, product, qty AS amount FROM sales WHERE qty > ?");
			again.setInt(1, 4);
			book.getPivotModel().setDataQuery(new SXQuery(again, again.executeQuery()));
			assertEquals("East|20", row(book, 0, 3, 0, 2));
			assertEquals("North|17", row(book, 0, 4, 0, 2));
			assertEquals("West|16", row(book, 0, 5, 0, 2));
			assertEquals(53, book.getNumber(0, 6, 1), 0);

			// written to XLSX or XLSB (its cache has no range of the book), the book reads back with its cells, the
			// table left out (written again as read)
			assertEquals("North|17", row(RoundTrip.xlsx(RoundTrip.xlsx(book)), 0, 4, 0, 2));
			WorkBook read = RoundTrip.xlsb(RoundTrip.xlsb(book));
			assertEquals("North|17", row(read, 0, 4, 0, 2));
			assertNull(read.getActivePivotRange(4, 0));
		}
	}

	/**
	 * A query whose rows fail part way (a division by zero on a row read as the table asks) is reported, not taken for
	 * the end of its rows; so is a value of a row that its column's type can't hold (an infinite number), not left blank,
	 * and a result set closed before the query takes it.
	 */
	@Test
	void aQueryFailingOnARowIsReported() throws Exception {
		try (Connection db = salesDb("jdbc:h2:mem:failing;DB_CLOSE_DELAY=-1;LAZY_QUERY_EXECUTION=1")) {
			PreparedStatement query = db.prepareStatement("SELECT region, 10 / (qty - 7) AS share FROM sales");
			SXQuery rows = new SXQuery(query, query.executeQuery());
			assertThrows(com.selnotia.core.BookException.class, () -> new WorkBook().addPivotRange(rows, 0, 2, 0));
			query = db.prepareStatement("SELECT region, CASE WHEN qty = 7 THEN CAST('Infinity' AS DECFLOAT) ELSE qty END AS share FROM sales");
			SXQuery values = new SXQuery(query, query.executeQuery());
			assertThrows(com.selnotia.core.BookException.class, () -> new WorkBook().addPivotRange(values, 0, 2, 0));
			Statement plain = db.createStatement();
			java.sql.ResultSet closed = plain.executeQuery("SELECT region FROM sales");
			closed.close();
			assertThrows(java.sql.SQLException.class, () -> new SXQuery(plain, closed));
		}
	}

	@Test
	void autoFilterOnASelectionIsKeptInTheFile() throws Exception {
		WorkBook book = bookWithSales();
		book.setSelection("A1:C6");
		book.autoFilter();
		assertEquals("Sheet1!$A$1:$C$6", book.getDefinedName("Sheet1!_FilterDatabase"));

		java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
		book.write(file);
		WorkBook read = new WorkBook();
		read.read(new java.io.ByteArrayInputStream(file.toByteArray()));
		assertEquals("Sheet1!$A$1:$C$6", read.getDefinedName("Sheet1!_FilterDatabase"));

		// rows inserted in the list widen the filter's range, in the files too
		book.insertRange(2, 0, 3, 0, WorkBook.ShiftRows);
		for (WorkBook b : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book) })
			assertEquals("Sheet1!$A$1:$C$8", b.getDefinedName("Sheet1!_FilterDatabase"));
	}

	/** The list of SALES under a filter whose criteria are Region East and Qty above 5, no row hidden yet. */
	@Test
	void criteriaHideTheRowsTheyDontMatch() throws Exception {
		WorkBook book = new WorkBook();
		book.read(getClass().getResourceAsStream("/autofilter.xls"));
		assertEquals("", hiddenRows(book));

		// a change of the sheet's cells applies the filter again
		book.insertRange(6, 0, 6, 2, WorkBook.ShiftVertical);
		assertEquals("1 2 4 ", hiddenRows(book));

		// the filter and its criteria go through an XLSX file
		java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
		book.writeXLSX(file);
		WorkBook read = new WorkBook();
		read.readXLSX(new java.io.ByteArrayInputStream(file.toByteArray()));
		assertEquals("1 2 4 ", hiddenRows(read));

		// the filter put on the list anew has no criteria: every row shows
		read.setSelection("A1:C6");
		read.autoFilter();
		assertEquals("", hiddenRows(read));
	}

	/** Criteria read from an XLSX file go through the formats. */
	@Test
	void criteriaOfAnXlsxFileGoThroughTheFormats() throws Exception {
		// the blanks of Region alone (filters blank="1", no value): the row of no region shows
		WorkBook book = filtered("<filterColumn colId=\"0\"><filters blank=\"1\"/></filterColumn>");
		assertEquals("1 2 3 4 5 ", hiddenRows(book));
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsb(book) })
			assertEquals("1 2 3 4 5 ", hiddenRows(reapplied(read)));
		java.io.ByteArrayOutputStream xml = new java.io.ByteArrayOutputStream();
		book.writeXML(xml);
		assertTrue(xml.toString("UTF-8").contains("x:Type=\"Blanks\""));

		// a column of a value goes through SpreadsheetML (twice), its hidden rows with it
		book = filtered("<filterColumn colId=\"0\"><filters><filter val=\"East\"/></filters></filterColumn>");
		assertEquals("2 4 6 ", hiddenRows(RoundTrip.xml(RoundTrip.xml(book))));
		// sorted by Qty, down: the rows of East show where they went
		book.sort(1, 0, 6, 2, true, -3, 0, 0);
		assertEquals("1 3 5 ", hiddenRows(book));

		// the top two of Qty through XLSB
		book = filtered("<filterColumn colId=\"2\"><top10 val=\"2\" filterVal=\"13\"/></filterColumn>");
		assertEquals("1 2 3 4 ", hiddenRows(reapplied(RoundTrip.xlsb(book))));

		// the non-blanks as the spreadsheet writes them (not equal to a space): the row of no region is hidden
		book = filtered("<filterColumn colId=\"0\"><customFilters><customFilter operator=\"notEqual\" val=\" \"/></customFilters></filterColumn>");
		assertEquals("6 ", hiddenRows(book));

		// a custom filter with no operator is equal (its default), here with a wildcard: the Pens
		assertEquals("3 4 6 ", hiddenRows(filtered("<filterColumn colId=\"1\"><customFilters><customFilter val=\"P*\"/></customFilters></filterColumn>")));
		// values of a column of numbers (the file's texts) keep the cells of those numbers
		assertEquals("2 4 5 6 ", hiddenRows(filtered("<filterColumn colId=\"2\"><filters><filter val=\"3\"/><filter val=\"7\"/></filters></filterColumn>")));
	}

	/** The filter's background task, run after a change of its header row, never meets autoFilter at work on it. */
	@Test
	void autoFilterAgainAfterAChangeOfItsHeadersMeetsNoBackgroundTask() throws Exception {
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			for (int round = 0; round < 10; round++) {
				WorkBook book = new WorkBook();
				for (int c = 0; c < 150; c++)
					book.setNumber(1, c, c);
				book.setSelection(0, 0, 1, 149);
				for (int i = 0; i < 30; i++) {
					book.setText(0, i, "Head" + i);
					book.autoFilter();
				}
				book.getLock();
				book.releaseLock();
			}
		} finally {
			System.setErr(stderr);
		}
		assertEquals("", printed.toString());
	}

	@Test
	void aCopiedSheetKeepsItsAutoFilterInTheFiles() throws Exception {
		WorkBook book = filtered("<filterColumn colId=\"0\"><filters><filter val=\"East\"/></filters></filterColumn>");
		book.copySheet(0);
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book) }) {
			read.setSheet(0);
			assertEquals("Sheet1 (2) 2 4 6 ", read.getSheetName(0) + " " + hiddenRows(reapplied(read)));
		}
	}

	/** The book with its rows shown, then its filter applied again by a change of its cells. */
	private static WorkBook reapplied(WorkBook book) throws Exception {
		for (int r = 1; r <= 6; r++)
			book.setRowHidden(r, false);
		book.insertRange(9, 0, 9, 2, WorkBook.ShiftVertical);
		return book;
	}

	/**
	 * SALES and a row of no region (row 7) under a filter whose columns are given as an XLSX file has them, the
	 * book written to XLSX, given the columns and read back.
	 */
	private static WorkBook filtered(String columns) throws Exception {
		WorkBook book = bookWithSales();
		book.setText(0, 6, 1, "Cap");
		book.setNumber(0, 6, 2, 17);
		book.setSelection("A1:C7");
		book.autoFilter();
		java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream(), patched = new java.io.ByteArrayOutputStream();
		book.writeXLSX(file);
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(file.toByteArray()));
				java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(patched)) {
			for (java.util.zip.ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				byte[] part = in.readAllBytes();
				if (e.getName().equals("xl/worksheets/sheet1.xml"))
					part = new String(part, "UTF-8").replaceFirst("<autoFilter .*</autoFilter>",
							"<autoFilter ref=\"A1:C7\">" + columns + "</autoFilter>").getBytes("UTF-8");
				out.putNextEntry(new java.util.zip.ZipEntry(e.getName()));
				out.write(part);
			}
		}
		WorkBook read = new WorkBook();
		read.readXLSX(new java.io.ByteArrayInputStream(patched.toByteArray()));
		return read;
	}

	private static String hiddenRows(WorkBook book) throws Exception {
		StringBuilder rows = new StringBuilder();
		for (int r = 0; r <= 6; r++)
			if (book.isRowHidden(r))
				rows.append(r).append(' ');
		return rows.toString();
	}

	/** A database at url holding the table sales of SALES. */
	private static Connection salesDb(String url) throws Exception {
		Connection db = DriverManager.getConnection(url);
		try (Statement create = db.createStatement()) {
			create.execute("CREATE TABLE sales(region VARCHAR(20), product VARCHAR(20), qty INT)");
		}
		insert(db, SALES);
		return db;
	}

	private static void insert(Connection db, Object[][] rows) throws Exception {
		try (PreparedStatement insert = db.prepareStatement("INSERT INTO sales VALUES (?, ?, ?)")) {
			for (Object[] r : rows) {
				insert.setString(1, (String) r[0]);
				insert.setString(2, (String) r[1]);
				insert.setInt(3, (Integer) r[2]);
				insert.executeUpdate();
			}
		}
	}
}
