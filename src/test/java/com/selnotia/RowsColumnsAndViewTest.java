package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Jobs 15 (rows and columns: heights, widths, hidden, outline levels, auto size) and 17 (merged
 * ranges, freeze panes, view settings), through WorkBook.
 */
class RowsColumnsAndViewTest {

	/** The rows and columns settings this test sets, as one line. */
	private static String lines(WorkBook book) throws Exception {
		return "h2=" + book.getRowHeight(2) + (book.isRowHeightAutoSize(2) ? " auto" : "") + " w1=" + book.getColWidth(1)
				+ " hidden=" + book.isRowHidden(4) + "," + book.isColHidden(3) + " levels=" + book.getRowOutlineLevel(5)
				+ book.getRowOutlineLevel(8) + book.getRowOutlineLevel(9) + "," + book.getColOutlineLevel(2)
				+ " summaryBefore=" + book.isSummaryRowsBeforeDetail() + "," + book.isSummaryColsBeforeDetail();
	}

	// ---- job 15: rows and columns

	@Test
	void rowsAndColumnsAreSizedHiddenAndOutlined() throws Exception {
		WorkBook book = new WorkBook();
		assertEquals(255, book.getRowHeight(2));
		assertTrue(book.isRowHeightAutoSize(2));
		book.setRowHeight(2, 600);
		book.setColWidth(1, 5000);
		book.setRowHidden(4, true);
		book.setColHidden(3, true);
		book.setRowOutlineLevel(5, 8, 2, false);
		book.setColOutlineLevel(2, 2, 1, false);
		book.setSummaryRowsBeforeDetail(true);
		book.setSummaryColsBeforeDetail(true);
		String expected = "h2=600 w1=5000 hidden=true,true levels=220,1 summaryBefore=true,true";
		assertEquals(expected, lines(book));
		assertEquals(255, book.getRowHeight(3));
		assertFalse(book.isRowHidden(5));
		assertEquals(expected, lines(RoundTrip.xls(book)));
		// the sheet has no cells: every row and column set stands past the last one
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsb(book) }) {
			assertEquals(expected, lines(read));
			assertEquals(book.getColWidth(0), read.getColWidth(0));
		}
		// the deepest levels, by which other programs show the outline's bars
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		assertTrue(RoundTrip.part(xlsx.toByteArray(), "xl/worksheets/sheet1.xml").contains(" outlineLevelRow=\"2\" outlineLevelCol=\"1\""));
		WorkBook xml = RoundTrip.xml(book);
		assertEquals("600 true", xml.getRowHeight(2) + " " + xml.isRowHidden(4));
		assertEquals(book.getColWidth(0), xml.getColWidth(0), 40);

		book.setRowHidden(4, false);
		assertFalse(book.isRowHidden(4));
		book.setRowOutlineLevel(6, 6, 1, true);
		assertEquals(3, book.getRowOutlineLevel(6));
		assertEquals(2, book.getRowOutlineLevel(7));
		assertThrows(Exception.class, () -> book.setRowOutlineLevel(0, 0, 8, false));
	}

	@Test
	void rowsAndColumnsFitTheirContent() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a rather long text for one column");
		book.setText(0, 1, "x");
		int width = book.getColWidth(0);
		book.setColWidthAutoSize(0, true);
		book.setColWidthAutoSize(0, 1, 0, 1, true);
		assertTrue(book.getColWidth(0) > width, "a long text widens its column");
		assertTrue(book.getColWidth(1) < width, "a short one narrows it");
		// the text of a merged range fits no column, as the spreadsheet leaves merged cells out
		book.setText(2, 1, "a rather long text over merged cells");
		RangeStyle merge = book.getRangeStyle(2, 1, 2, 3);
		merge.setMergeCells(true);
		book.setRangeStyle(merge, 2, 1, 2, 3);
		book.setColWidthAutoSize(1, true);
		assertTrue(book.getColWidth(1) < width, "merged: " + book.getColWidth(1));
		// nor does its row grow when it wraps
		RangeStyle wrapped = book.getRangeStyle(2, 1, 2, 1);
		wrapped.setWordWrap(true);
		book.setRangeStyle(wrapped, 2, 1, 2, 1);
		assertEquals(255, book.getRowHeight(2));

		assertEquals(255, book.getRowHeight(0));
		RangeStyle large = book.getRangeStyle(0, 1, 0, 1);
		large.setFontSize(24);
		book.setRangeStyle(large, 0, 1, 0, 1);
		int fitted = book.getRowHeight(0);
		assertTrue(fitted > 2 * 255, "a row grows with a larger font: " + fitted);
		// and keeps following it in the files
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book), RoundTrip.xml(book) })
			assertEquals(fitted + " auto", read.getRowHeight(0) + (read.isRowHeightAutoSize(0) ? " auto" : ""));

		book.setRowHeight(1, 900);
		book.setText(1, 0, "x");
		assertEquals(900, book.getRowHeight(1));
		assertFalse(book.isRowHeightAutoSize(1));
		assertEquals("900 false", RoundTrip.xlsx(book).getRowHeight(1) + " " + RoundTrip.xlsx(book).isRowHeightAutoSize(1));
		book.setRowHeightAutoSize(1, true);
		assertEquals(255, book.getRowHeight(1));
		book.setRowHeightAutoSize(1, false);
		assertEquals(255, book.getRowHeight(1));
		assertFalse(book.isRowHeightAutoSize(1));

		// a wrapped text takes a line for each word where no two fit the column side by side
		book.setColWidth(4, 1426);
		book.setText(4, 4, "abc abc abc abc");
		RangeStyle wrap = book.getRangeStyle(4, 4, 4, 4);
		wrap.setWordWrap(true);
		book.setRangeStyle(wrap, 4, 4, 4, 4);
		assertEquals(4 * 255, book.getRowHeight(4));
	}

	// ---- job 17: merged ranges, freeze panes, view settings

	@Test
	void cellsAreMergedAndUnmerged() throws Exception {
		WorkBook book = new WorkBook();
		assertNull(book.getMergedRanges());
		book.setText(1, 1, "merged");
		RangeStyle merge = book.getRangeStyle(1, 1, 2, 3);
		merge.setMergeCells(true);
		book.setRangeStyle(merge, 1, 1, 2, 3);
		RangeArea[] merged = book.getMergedRanges();
		assertEquals(1, merged.length);
		assertEquals("1,1-2,3", merged[0].getRow1() + "," + merged[0].getCol1() + "-" + merged[0].getRow2() + "," + merged[0].getCol2());
		assertTrue(book.getRangeStyle(1, 1, 2, 3).getMergeCells());
		// a line break turns wrapping on and leaves the range merged
		book.setText(1, 1, "merged\ntext");
		assertTrue(book.getRangeStyle(1, 1, 1, 1).isWordWrap());
		assertTrue(book.getRangeStyle(1, 1, 2, 3).getMergeCells());
		merged = RoundTrip.xls(book).getMergedRanges();
		assertEquals("1,1-2,3", merged[0].getRow1() + "," + merged[0].getCol1() + "-" + merged[0].getRow2() + "," + merged[0].getCol2());
		// a style read from a block whose top left is merged, and set back, leaves the merge as it is
		RangeStyle bold = book.getRangeStyle(1, 1, 4, 4);
		bold.setFontBold(true);
		book.setRangeStyle(bold, 1, 1, 4, 4);
		assertTrue(book.getRangeStyle(4, 4, 4, 4).getFontBold());
		assertEquals(1, book.getMergedRanges().length);

		RangeStyle unmerge = book.getRangeStyle(1, 1, 2, 3);
		unmerge.setMergeCells(false);
		book.setRangeStyle(unmerge, 1, 1, 2, 3);
		assertNull(book.getMergedRanges());
		assertEquals("merged\ntext", book.getText(1, 1));
	}

	@Test
	void viewSettingsAreKeptPerSheetAndWritten() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setShowGridLines(false);
		book.setShowRowColHeader(false);
		book.setViewScale(150);
		book.setSheetRightToLeft(true);
		book.setShowZeroValues(false);
		book.setShowTabs(WorkBook.TabsOff);
		book.setShowVScrollBar(WorkBook.ShowOff);
		book.setShowHScrollBar(WorkBook.ShowOff);
		book.setSheetViewType(WorkBook.SheetPageBreakPreView);
		book.setSheet(1);
		book.setSheetViewType(WorkBook.SheetPageLayoutView);
		book.setSheet(0);
		assertThrows(Exception.class, () -> book.setViewScale(5));

		for (WorkBook b : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsb(book) }) {
			b.setSheet(0);
			assertEquals("false false 150 true false 2", b.isShowGridLines() + " " + b.isShowRowColHeader() + " " + b.getViewScale()
					+ " " + b.isSheetRightToLeft() + " " + b.isShowZeroValues() + " " + b.getSheetViewType());
			assertEquals("0 0 0", b.getShowTabs() + " " + b.getShowVScrollBar() + " " + b.getShowHScrollBar());
			b.setSheet(1);
			assertEquals("true true 100 false true 1", b.isShowGridLines() + " " + b.isShowRowColHeader() + " " + b.getViewScale()
					+ " " + b.isSheetRightToLeft() + " " + b.isShowZeroValues() + " " + b.getSheetViewType());
		}
		assertEquals(WorkBook.TabsOff, RoundTrip.xlsx(book).getShowTabs());
		WorkBook xml = RoundTrip.xml(book);
		xml.setSheet(0);
		assertEquals("false false 2 0 0 0", xml.isShowRowColHeader() + " " + xml.isShowZeroValues() + " " + xml.getSheetViewType() + " "
				+ xml.getShowTabs() + " " + xml.getShowVScrollBar() + " " + xml.getShowHScrollBar());
		WorkBook shown = RoundTrip.xls(new WorkBook());
		assertEquals("1 1 1", shown.getShowTabs() + " " + shown.getShowVScrollBar() + " " + shown.getShowHScrollBar());
	}

	@Test
	void panesAreFrozenAndUnfrozen() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "x");
		book.setSelection("C5");
		book.freezePanes(0, 0, 2, 1, false);
		assertEquals("C5", book.getSelection().toString(), "the selection stays");
		String xml = spreadsheetXml(book);
		assertTrue(xml.contains("<x:FreezePanes/>"), xml);
		assertTrue(xml.contains("<x:SplitHorizontal>2</x:SplitHorizontal>"), xml);
		assertTrue(xml.contains("<x:SplitVertical>1</x:SplitVertical>"), xml);
		WorkBook read = new WorkBook();
		read.readXML(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		for (WorkBook b : new WorkBook[] { read, RoundTrip.xlsb(book) })
			assertTrue(spreadsheetXml(b).contains("<x:SplitHorizontal>2</x:SplitHorizontal>"));

		book.setSelection("D7");
		book.unfreezePanes();
		assertFalse(spreadsheetXml(book).contains("FreezePanes"));
		assertEquals("D7", book.getSelection().toString());

		// 3 rows and 2 columns frozen from F11: XLSX counts them from its view's top left cell
		book.freezePanes(10, 5, 3, 2, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		String sheet = RoundTrip.part(out.toByteArray(), "xl/worksheets/sheet1.xml");
		assertTrue(sheet.contains("topLeftCell=\"F11\"") && sheet.contains("<pane xSplit=\"2\" ySplit=\"3\" topLeftCell=\"H14\""), sheet);
		assertTrue(spreadsheetXml(RoundTrip.xlsx(book)).contains("<x:SplitHorizontal>13</x:SplitHorizontal>"));
		// and XLSB's BrtPane (its splits 2.0 and 3.0 as doubles)
		out.reset();
		book.writeXLSB(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/worksheets/sheet1.bin").contains("\0\0\0\0\0\0\0@\0\0\0\0\0\0\b@"));
		assertTrue(spreadsheetXml(RoundTrip.xlsb(book)).contains("<x:SplitHorizontal>13</x:SplitHorizontal>"));
		// and XLS's PANE (65, 10 bytes: 2 columns, 3 rows)
		out.reset();
		book.write(out);
		assertTrue(new String(out.toByteArray(), "ISO-8859-1").contains("A\0\n\0\2\0\3\0"));
		assertTrue(spreadsheetXml(RoundTrip.xls(book)).contains("<x:SplitHorizontal>13</x:SplitHorizontal>"));
	}

	@Test
	void theSelectionGoesThroughTheFiles() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "x");
		book.setSelection("B3:D6");
		book.setActiveCell(4, 2);
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book) })
			assertEquals("B3:D6 4,2", read.getSelection() + " " + read.getActiveRow() + "," + read.getActiveCol());
		// SpreadsheetML keeps the active cell alone, under frozen panes too (the lower right pane's)
		book.freezePanes(0, 0, 2, 1, false);
		WorkBook xml = RoundTrip.xml(book);
		assertEquals("C5 4,2", xml.getSelection() + " " + xml.getActiveRow() + "," + xml.getActiveCol());
	}

	/** The book as SpreadsheetML text. */
	private static String spreadsheetXml(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXML(out);
		return out.toString("UTF-8");
	}
}
