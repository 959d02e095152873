package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Jobs 18 (comments), 19 (hyperlinks) and 20 (pictures), through WorkBook: added, read, changed
 * and removed, and kept through XLS and XLSB files (XLSX and SpreadsheetML: FilesXmlTest).
 */
class CommentsLinksPicturesTest {

	private static byte[] image(String format, int width, int height) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, x * 0x010203 + y * 0x030201);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	private static double[] place(PictureShape picture) throws Exception {
		return new double[] { picture.getLeft(), picture.getTop(), picture.getRight(), picture.getBottom() };
	}

	// ---- the jobs

	@Test
	void commentsAreAddedFoundChangedAndRemoved() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(2, 1, "check this", "Ann");
		CommentShape comment = book.getComment(2, 1);
		assertEquals("check this", comment.getText());
		assertEquals("Ann", comment.getAuthor());
		comment.seText("checked");
		comment.setAuthor("Bob");
		assertEquals("checked", book.getComment(0).getText());
		assertEquals("Bob", book.getComment(0).getAuthor());
		book.removeComment(comment);
		assertEquals(0, book.getCommentCount());
		// a comment on a formula's cell leaves the formula there
		book.setFormula(0, 0, "1+2");
		book.addComment(0, 0, "sum", "Ann");
		assertEquals("=1+2", book.getFormula(0, 0));
		assertEquals(3, book.getNumber(0, 0), 0);
	}

	@Test
	void hyperlinksAreAddedFoundChangedAndRemoved() throws Exception {
		WorkBook book = new WorkBook();
		HyperLink link = book.addHyperlink(1, 1, 2, 3, "http://example.com/a", HyperLink.kURLAbs, "Click me");
		assertEquals("http://example.com/a", book.getHyperlink(2, 3).getLinkURLString());
		assertEquals("Click me", book.getHyperlink(2, 3).getToolTipString());
		assertEquals(HyperLink.kURLAbs, book.getHyperlink(0).getType());
		link.setLinkURLString("http://example.com/b");
		assertEquals("http://example.com/b", book.getHyperlink(1, 1).getLinkURLString());
		book.removeHyperlink(link);
		assertNull(book.getHyperlink(1, 1));
	}

	@Test
	void picturesAreAddedWithTheirBytesAndPlaceAndRemoved() throws Exception {
		WorkBook book = new WorkBook();
		byte[] png = image("png", 20, 10);
		book.addPicture(1, 2, 4, 6.5, png);
		assertEquals(1, book.getPictureCount());
		assertArrayEquals(png, book.getPictureData(0));
		assertArrayEquals(new double[] { 1, 2, 4, 6.5 }, place(book.getPictureShape(0)));
		book.removePicture(0);
		assertEquals(0, book.getPictureCount());
	}

	@Test
	void deletedCellsTakeTheLinksOnThemAndKeepTheirPartsOutside() throws Exception {
		WorkBook book = new WorkBook();
		HyperLink link = book.addHyperlink(5, 2, 6, 3, "http://example.com/a", HyperLink.kURLAbs, "tip");
		link.setLinkShowString("Example");
		link.setToolTip("go there");
		book.addHyperlink(0, 0, 0, 0, "http://example.com/b", HyperLink.kURLAbs, null);
		book.deleteRange(6, 0, 6, 0, WorkBook.ShiftRows);
		assertEquals("C6:D6", book.getHyperlink(5, 2).getRange());
		assertEquals("http://example.com/a", book.getHyperlink(5, 3).getLinkURLString());
		assertEquals("Example", book.getHyperlink(5, 3).getLinkShowString());
		assertEquals("go there", book.getHyperlink(5, 3).getToolTipString());
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftHorizontal);
		assertNull(book.getHyperlink(0, 0));
	}

	@Test
	void linksGoWithTheirCellsWhenCellsAreInsertedOrDeletedBeforeThem() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(3, 1, 3, 2, "http://example.com/a", HyperLink.kURLAbs, null);
		book.insertRange(0, 0, 1, 0, WorkBook.ShiftRows);
		assertEquals("B6:C6", book.getHyperlink(0).getRange());
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals("http://example.com/a", book.getHyperlink(4, 1).getLinkURLString());
		book.insertRange(4, 0, 4, 0, WorkBook.ShiftHorizontal);
		assertEquals("C5:D5", book.getHyperlink(0).getRange());
	}

	@Test
	void commentsAndPicturesGoWithTheirCellsWhenRowsOrColumnsAreInsertedOrDeleted() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(4, 1, "on B5", "Ann");
		book.addComment(0, 1, "on B1", "Ann");
		book.addPicture(1, 6, 3, 8.5, image("png", 4, 4));
		book.insertRange(1, 0, 2, 0, WorkBook.ShiftRows);
		book.insertRange(0, 0, 0, 0, WorkBook.ShiftColumns);
		assertEquals("on B5", book.getComment(6, 2).getText());
		assertThrows(Exception.class, () -> book.getComment(4, 1));
		assertArrayEquals(new double[] { 2, 8, 4, 10.5 }, place(book.getPictureShape(0)));
		book.deleteRange(0, 0, 0, 0, WorkBook.ShiftRows);
		assertEquals(1, book.getCommentCount());
		WorkBook read = RoundTrip.xlsx(book);
		assertEquals("on B5", read.getComment(5, 2).getText());
		assertArrayEquals(new double[] { 2, 7, 4, 9.5 }, place(read.getPictureShape(0)));
	}

	// ---- what the API's lookups rest on

	@Test
	void lookupsOfWhatIsNotThereFailOrGiveNone() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(0, 0, "a", "Ann");
		book.addHyperlink(0, 0, 0, 0, "http://example.com/", HyperLink.kURLAbs, null);
		book.addPicture(1, 1, 2, 2, image("png", 4, 4));
		assertThrows(Exception.class, () -> book.getComment(0, 1));
		assertThrows(Exception.class, () -> book.getComment(1));
		assertNull(book.getHyperlink(1, 0));
		assertNull(book.getHyperlink(1));
		assertThrows(Exception.class, () -> book.getPictureData(1));
		assertThrows(Exception.class, () -> book.removePicture(-1));
		// a picture file that isn't there adds nothing
		assertThrows(Exception.class, () -> book.addPicture(3, 3, 4, 4, "/no/such/picture.png"));
		assertEquals(1, book.getPictureCount());
	}

	@Test
	void removingOnePictureOfTwoLeavesTheOtherAtTheFirstIndex() throws Exception {
		WorkBook book = new WorkBook();
		byte[] first = image("png", 5, 5), second = image("jpg", 8, 8);
		book.addPicture(0, 0, 1, 1, first);
		book.addPicture(2, 2, 3, 3, second);
		book.removePicture(0);
		assertEquals(1, book.getPictureCount());
		assertArrayEquals(second, book.getPictureData(0));
	}

	@Test
	void aLinksHintIsItsScreenTipInEveryFormat() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "http://example.com/", HyperLink.kURLAbs, "go there");
		book.getHyperlink(0, 0).setLinkShowString("Example");
		ByteArrayOutputStream xlsx = new ByteArrayOutputStream(), xml = new ByteArrayOutputStream();
		book.writeXLSX(xlsx);
		book.writeXML(xml);
		WorkBook fromXlsx = new WorkBook(), fromXml = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(xlsx.toByteArray()));
		fromXml.readXML(new ByteArrayInputStream(xml.toByteArray()));
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsb(book), fromXlsx, fromXml }) {
			assertEquals("http://example.com/", read.getHyperlink(0, 0).getLinkURLString());
			assertEquals("go there", read.getHyperlink(0, 0).getToolTipString());
		}
		assertEquals("Example", RoundTrip.xls(book).getHyperlink(0, 0).getLinkShowString());
		assertEquals("Example", fromXlsx.getHyperlink(0, 0).getLinkShowString());
	}

	@Test
	void aLinkToADefinedNameStaysInTheBookThroughSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		book.setDefinedName("Target", "Sheet1!$F$6");
		book.addHyperlink(0, 0, 0, 0, "Target", HyperLink.kRange, null);
		HyperLink link = RoundTrip.xml(book).getHyperlink(0, 0);
		assertEquals("Target", link.getLinkURLString());
		assertEquals(HyperLink.kRange, link.getType());
	}

	@Test
	void aPlaceInAnotherFileKeptApartFromItsTargetIsRead() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "report.xlsx#Sheet1!A1", HyperLink.kFileRel, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// as the spreadsheet writes it: the file as the target, the place as the location
		byte[] pkg = RoundTrip.replaced(out.toByteArray(), "xl/worksheets/_rels/sheet1.xml.rels", "report.xlsx#Sheet1!A1", "report.xlsx");
		pkg = RoundTrip.replaced(pkg, "xl/worksheets/sheet1.xml", "r:id=\"rId1\"", "r:id=\"rId1\" location=\"Sheet1!A1\"");
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(pkg));
		assertEquals("report.xlsx#Sheet1!A1", read.getHyperlink(0, 0).getLinkURLString());
		assertEquals(HyperLink.kFileRel, read.getHyperlink(0, 0).getType());
	}

	/**
	 * And from XLS, where the place is the link's text mark (LibreOffice's file: a page's part, a place given twice),
	 * and from XLSB, where it is the link's location beside its relationship.
	 */
	@Test
	void aPlaceKeptApartFromItsPageOrFileIsReadFromXlsAndXlsb() throws Exception {
		WorkBook book = new WorkBook();
		book.read(getClass().getResourceAsStream("/libreoffice-links.xls"));
		assertEquals("..\\report.xlsx#Sheet1!A1", book.getHyperlink(0, 0).getLinkURLString());
		assertEquals("https://example.org/p#frag", book.getHyperlink(1, 0).getLinkURLString());
		book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "report.xlsx#Sheet1!A1", HyperLink.kFileRel, "Sheet1!A1");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		byte[] pkg = RoundTrip.replaced(out.toByteArray(), "xl/worksheets/_rels/sheet1.bin.rels", "report.xlsx#Sheet1!A1", "report.xlsx");
		// BrtHLink's empty location and its tool tip (each a length and UTF-16) swapped: the place is the location
		String place = "\t\0\0\0" + "Sheet1!A1".replaceAll("(.)", "$1\0");
		pkg = RoundTrip.replaced(pkg, "xl/worksheets/sheet1.bin", "\0\0\0\0" + place, place + "\0\0\0\0");
		WorkBook read = new WorkBook();
		read.readXLSB(new ByteArrayInputStream(pkg));
		assertEquals("report.xlsx#Sheet1!A1", read.getHyperlink(0, 0).getLinkURLString());
		assertNull(read.getHyperlink(0, 0).getToolTipString());
	}

	@Test
	void aShareStaysANetworkLinkThroughXlsxAndXlsb() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "\\\\server\\share\\a.xls", HyperLink.kNet, null);
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsb(book) }) {
			assertEquals("\\\\server\\share\\a.xls", read.getHyperlink(0, 0).getLinkURLString());
			assertEquals(HyperLink.kNet, read.getHyperlink(0, 0).getType());
		}
	}

	@Test
	void aFileByAPathFromTheBooksFolderStaysSoFromSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "docs/report.xls", HyperLink.kFileRel, null);
		book.addHyperlink(1, 0, 1, 0, "C:\\docs\\report.xls", HyperLink.kFileAbs, null);
		book.addHyperlink(2, 0, 2, 0, "report.xlsx#Sheet1!A1", HyperLink.kFileRel, null);
		WorkBook read = RoundTrip.xlsx(RoundTrip.xml(book));
		assertEquals("report.xlsx#Sheet1!A1", read.getHyperlink(2, 0).getLinkURLString());
		assertEquals(HyperLink.kFileRel, read.getHyperlink(2, 0).getType());
		assertEquals("docs/report.xls", read.getHyperlink(0, 0).getLinkURLString());
		assertEquals(HyperLink.kFileRel, read.getHyperlink(0, 0).getType());
		assertEquals("C:\\docs\\report.xls", read.getHyperlink(1, 0).getLinkURLString());
		assertEquals(HyperLink.kFileAbs, read.getHyperlink(1, 0).getType());
	}

	@Test
	void xlsbWritesAFileByItsPathFromTheRootWithThreeSlashes() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "/tmp/report-2024.txt", HyperLink.kFileAbs, null);
		book.addHyperlink(1, 0, 1, 0, "C:\\docs\\report.xls", HyperLink.kFileAbs, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/worksheets/_rels/sheet1.bin.rels").contains("\"file:///tmp/report-2024.txt\""));
		WorkBook read = new WorkBook();
		read.readXLSB(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("/tmp/report-2024.txt", read.getHyperlink(0, 0).getLinkURLString());
		assertEquals("C:\\docs\\report.xls", read.getHyperlink(1, 0).getLinkURLString());
	}

	@Test
	void aCommentKeepsItsLinesThroughSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "one\ntwo\nthree", "Ann");
		assertEquals("one\ntwo\nthree", RoundTrip.xml(book).getComment(1, 1).getText());
	}

	@Test
	void theCommentAndLinkOfACopiedSheetAreItsOwn() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "original", "Ann");
		book.addHyperlink(0, 0, 0, 0, "http://example.com/original", HyperLink.kURLAbs, null);
		book.copySheet(1);
		book.setSheet(1);
		book.getComment(1, 1).seText("copy");
		book.getHyperlink(0, 0).setLinkURLString("http://example.com/copy");
		WorkBook read = RoundTrip.xls(book);
		read.setSheet(0);
		assertEquals("original", read.getComment(1, 1).getText());
		assertEquals("http://example.com/original", read.getHyperlink(0, 0).getLinkURLString());
		read.setSheet(1);
		assertEquals("copy", read.getComment(1, 1).getText());
		assertEquals("http://example.com/copy", read.getHyperlink(0, 0).getLinkURLString());
	}

	@Test
	void aCommentWhoseTextIsOnePlainTextIsReadFromXlsx() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "hello", "Ann");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// a text without runs, as other programs write it
		byte[] pkg = RoundTrip.replaced(out.toByteArray(), "xl/comments1.xml", "<r><t xml:space=\"preserve\">hello</t></r>", "<t>hello</t>");
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(pkg));
		assertEquals("hello", read.getComment(1, 1).getText());
	}

	@Test
	void aCommentOnACellNotHeldIsWrittenToSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(3, 2, "note", "Ann");
		// XLSX keeps no empty cell: the comment read back stands on a cell not held
		assertEquals("note", RoundTrip.xml(RoundTrip.xlsx(book)).getComment(3, 2).getText());
	}

	@Test
	void aCommentWithoutAnAuthorReadFromSpreadsheetMlIsWrittenToEachFile() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "anonymous", "");
		WorkBook read = RoundTrip.xml(book);
		for (WorkBook again : new WorkBook[] { RoundTrip.xml(read), RoundTrip.xlsx(read), RoundTrip.xlsb(read) })
			assertEquals("", again.getComment(1, 1).getAuthor());
	}

	@Test
	void aCommentAddedWithNoAuthorIsWrittenToXlsxAndXlsb() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "anonymous", null);
		book.addComment(2, 1, "signed", "Ann");
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsb(book) }) {
			assertEquals("anonymous", read.getComment(1, 1).getText());
			assertEquals("Ann", read.getComment(2, 1).getAuthor());
		}
	}

	@Test
	void aCommentsBoldPartAfterItsStartGoesThroughEachFileTwice() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "Note: check this", "Ann");
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		book.getComment(1, 1).setTextSelection(bold, 6, 11);
		WorkBook[] twice = { RoundTrip.xls(RoundTrip.xls(book)), RoundTrip.xlsx(RoundTrip.xlsx(book)), RoundTrip.xlsb(RoundTrip.xlsb(book)),
				RoundTrip.xml(RoundTrip.xml(book)) };
		for (WorkBook read : twice) {
			assertEquals("Note: check this", read.getComment(1, 1).getText());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			read.writeXLSX(out);
			// the runs of the text as written, each font shown by its <b/> alone
			String runs = RoundTrip.part(out.toByteArray(), "xl/comments1.xml").replaceAll("<rPr>(<b/>)?.*?</rPr>", "$1");
			assertTrue(runs.contains("<r><t>Note: </t></r><r><b/><t>check</t></r><r><t> this</t></r>"), runs);
		}
	}

	@Test
	void aCommentsBoldPartWithMarkupCharactersGoesThroughSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "if a<b & \"c\">d", "Ann");
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		book.getComment(1, 1).setTextSelection(bold, 3, 14);
		assertEquals("if a<b & \"c\">d", RoundTrip.xml(book).getComment(1, 1).getText());
	}

	@Test
	void aPlainTextSetOverACommentsBoldPartIsWrittenToXlsxAndSpreadsheetMl() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "Note: check this", "Ann");
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		book.getComment(1, 1).setTextSelection(bold, 6, 11);
		book.getComment(1, 1).seText("hi");
		assertEquals("hi", RoundTrip.xlsx(book).getComment(1, 1).getText());
		assertEquals("hi", RoundTrip.xml(book).getComment(1, 1).getText());
	}

	@Test
	void aPicturesPlacementIsKeptInEachFile() throws Exception {
		WorkBook book = new WorkBook();
		for (int p = 0; p < 3; p++) {
			PictureShape picture = book.addPicture(3 * p, 0, 3 * p + 2, 2, image("png", 4, 4));
			ShapeFormat format = picture.getFormat();
			format.setPlacementStyle(p); // free floating, moved, moved and sized
			picture.setFormat();
		}
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xls(RoundTrip.xlsx(book)) })
			for (int p = 0; p < 3; p++)
				assertEquals(p, read.getPictureShape(p).getFormat().getPlacementStyle());
	}

	@Test
	void aPicturesNameGoesThroughXlsxAndXlsbAndWithItsSheetCopied() throws Exception {
		WorkBook book = new WorkBook();
		book.addPicture(1, 1, 2, 2, image("png", 4, 4)).setName("Logo");
		book.copySheet(1);
		// the copied sheet's picture has it too
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(book), RoundTrip.xlsb(book) })
			for (int sheet = 0; sheet < 2; sheet++) {
				read.setSheet(sheet);
				assertEquals("Logo", read.getPictureShape(0).getName());
			}
	}

	@Test
	void aPictureOfOneCellAndItsSizeIsReadFromXlsx() throws Exception {
		WorkBook book = new WorkBook();
		book.addPicture(1, 2, 3, 5, image("png", 4, 4));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		// as other programs place it: its first cell and its size (2 columns of 660 twips, 3 rows of 255)
		String drawing = "xl/drawings/drawing1.xml";
		byte[] pkg = RoundTrip.replaced(out.toByteArray(), drawing, "<xdr:twoCellAnchor editAs=\"twoCell\">", "<xdr:oneCellAnchor>");
		pkg = RoundTrip.replaced(pkg, drawing, "</xdr:twoCellAnchor>", "</xdr:oneCellAnchor>");
		pkg = RoundTrip.replaced(pkg, drawing, "<xdr:to><xdr:col>3</xdr:col><xdr:colOff>0</xdr:colOff><xdr:row>5</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:to>",
				"<xdr:ext cx=\"838200\" cy=\"485775\"/>");
		WorkBook read = new WorkBook();
		read.readXLSX(new ByteArrayInputStream(pkg));
		assertArrayEquals(new double[] { 1, 2, 3, 5 }, place(read.getPictureShape(0)));
	}

	// ---- XLS files

	@Test
	void xlsKeepsCommentsPicturesControlsAndTextBoxesOnEachSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		byte[] png = image("png", 120, 90), jpeg = image("jpg", 30, 20), bmp = image("bmp", 7, 5);
		book.setSheet(0);
		// each shape of the drawing is paired with its OBJ (and TXO) record in turn, whatever its kind
		book.addFormControl(1, 9, 3, 10, FormControlShape.CheckBox);
		book.addComment(2, 2, "a note", "Ann");
		book.addPicture(1, 1, 3, 5, png);
		book.addFormControl(2, 12, 4, 14, FormControlShape.CombBox);
		book.addPicture(5.5, 1.25, 7, 4, jpeg);
		book.addAutoShape(8, 1, 10, 3, AutoShape.TextBox).setText("boxed");
		book.setSheet(1);
		book.addComment(3, 1, "second sheet", "Cy");
		book.addPicture(0, 0, 2, 2, bmp);

		// read, then written and read again: what was read is what the writer writes
		WorkBook read = RoundTrip.xls(RoundTrip.xls(book));
		read.setSheet(0);
		assertEquals(1, read.getCommentCount());
		CommentShape comment = read.getComment(2, 2);
		assertEquals("a note", comment.getText());
		assertEquals("Ann", comment.getAuthor());
		assertEquals(2, read.getPictureCount());
		assertArrayEquals(png, read.getPictureData(0));
		assertArrayEquals(new double[] { 1, 1, 3, 5 }, place(read.getPictureShape(0)));
		assertArrayEquals(jpeg, read.getPictureData(1));
		assertArrayEquals(new double[] { 5.5, 1.25, 7, 4 }, place(read.getPictureShape(1)));
		FormControlShape box = read.getFormControl(FormControlShape.CheckBox, 0);
		assertArrayEquals(new double[] { 1, 9, 3, 10 }, new double[] { box.getLeft(), box.getTop(), box.getRight(), box.getBottom() });
		assertEquals(12, read.getFormControl(FormControlShape.CombBox, 0).getTop());
		read.setSheet(1);
		assertEquals("second sheet", read.getComment(0).getText());
		assertEquals(3, read.getComment(0).getRow());
		// a bitmap is kept without its file header, which reading puts back
		assertArrayEquals(bmp, read.getPictureData(0));
	}

	@Test
	void xlsKeepsADrawingOfMoreThan8224Bytes() throws Exception {
		WorkBook book = new WorkBook();
		// past 8,224 bytes the drawing goes on in CONTINUE records after the objects' records
		for (int row = 0; row < 150; row++)
			book.addComment(row, 0, "note " + row, "Ann");
		WorkBook read = RoundTrip.xls(book);
		assertEquals(150, read.getCommentCount());
		assertEquals("note 149", read.getComment(149, 0).getText());
	}

	@Test
	void xlsDropDownsOfAnAutoFilterAreNotReadAsFormControls() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Region");
		book.setText(1, 0, "East");
		book.setSelection("A1:A2");
		book.autoFilter();
		book.addFormControl(2, 2, 4, 3, FormControlShape.CombBox);
		WorkBook read = RoundTrip.xls(RoundTrip.xls(book));
		assertEquals(2, read.getFormControl(FormControlShape.CombBox, 0).getLeft());
		assertThrows(Exception.class, () -> read.getFormControl(FormControlShape.CombBox, 1));
	}

	@Test
	void xlsKeepsACommentWithAFormattedPart() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "bold part plain", "Ann");
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		// the text after the formatted part has no font of its own: it is written in the default font
		book.getComment(1, 1).setTextSelection(bold, 0, 4);
		assertEquals("bold part plain", RoundTrip.xls(book).getComment(1, 1).getText());
	}

	@Test
	void aCommentReadFromXlsxIsWrittenToXlsWithItsText() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(1, 1, "converted", "Ann");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook fromXlsx = new WorkBook();
		fromXlsx.readXLSX(new ByteArrayInputStream(out.toByteArray()));
		// the text a reader puts in the comment's text frame is the text of its text box (TXO)
		CommentShape comment = RoundTrip.xls(fromXlsx).getComment(1, 1);
		assertEquals("converted", comment.getText());
		assertEquals("Ann", comment.getAuthor());
	}

	@Test
	void xlsKeepsEachKindOfLinkTarget() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 0, 0, 0, "http://example.com/", HyperLink.kURLAbs, null);
		book.addHyperlink(1, 0, 1, 0, "Sheet1!C5", HyperLink.kRange, null);
		book.addHyperlink(2, 0, 2, 0, "C:\\docs\\report.xls", HyperLink.kFileAbs, null);
		book.addHyperlink(3, 0, 3, 0, "report.xls", HyperLink.kFileRel, null);
		book.addHyperlink(4, 0, 4, 0, "\\\\server\\share\\a.xls", HyperLink.kNet, null);

		WorkBook read = RoundTrip.xls(book);
		String[] targets = { "http://example.com/", "Sheet1!C5", "C:\\docs\\report.xls", "report.xls", "\\\\server\\share\\a.xls" };
		int[] kinds = { HyperLink.kURLAbs, HyperLink.kRange, HyperLink.kFileAbs, HyperLink.kFileRel, HyperLink.kNet };
		for (int i = 0; i < targets.length; i++) {
			HyperLink link = read.getHyperlink(i, 0);
			assertEquals(targets[i], link.getLinkURLString());
			assertEquals(kinds[i], link.getType(), targets[i]);
		}
	}

	@Test
	void xlsWithoutTheRemovedObjectsHasNone() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(0, 0, "gone", "Ann");
		book.addComment(1, 1, "kept", "Bob");
		book.addPicture(2, 2, 3, 3, image("png", 4, 4));
		book.removeComment(book.getComment(0, 0));
		book.removePicture(0);
		WorkBook read = RoundTrip.xls(book);
		assertEquals(1, read.getCommentCount());
		assertEquals("kept", read.getComment(0).getText());
		assertEquals(0, read.getPictureCount());
	}

	// ---- XLSB files

	@Test
	void xlsbKeepsALongCommentWhole() throws Exception {
		WorkBook book = new WorkBook();
		String text = "a long note ".repeat(500);
		book.addComment(0, 0, text, "Ann");
		assertEquals(text, RoundTrip.xlsb(book).getComment(0, 0).getText());
	}

	@Test
	void xlsbKeepsCommentsLinksAndPictures() throws Exception {
		WorkBook book = new WorkBook();
		book.addComment(2, 2, "a note", "Ann");
		book.addHyperlink(0, 3, 0, 3, "http://example.com/a b", HyperLink.kURLAbs, null);
		book.addHyperlink(1, 3, 1, 3, "Sheet1!C5", HyperLink.kRange, null);
		book.addHyperlink(2, 3, 2, 3, "docs/report.xlsb", HyperLink.kFileRel, null);
		byte[] png = image("png", 20, 10);
		book.addPicture(4, 4, 6, 8, png);

		WorkBook read = RoundTrip.xlsb(book);
		CommentShape comment = read.getComment(2, 2);
		assertEquals("a note", comment.getText());
		assertEquals("Ann", comment.getAuthor());
		HyperLink url = read.getHyperlink(0, 3);
		assertEquals("http://example.com/a b", url.getLinkURLString());
		assertEquals(HyperLink.kURLAbs, url.getType());
		assertEquals("Sheet1!C5", read.getHyperlink(1, 3).getLinkURLString());
		assertEquals(HyperLink.kRange, read.getHyperlink(1, 3).getType());
		assertEquals("docs/report.xlsb", read.getHyperlink(2, 3).getLinkURLString());
		assertEquals(HyperLink.kFileRel, read.getHyperlink(2, 3).getType());
		assertArrayEquals(png, read.getPictureData(0));
		assertArrayEquals(new double[] { 4, 4, 6, 8 }, place(read.getPictureShape(0)));
	}

	@Test
	void xlsbReadsASheetWhoseLinksAllStayInTheBook() throws Exception {
		WorkBook book = new WorkBook();
		book.addHyperlink(0, 1, 0, 1, "Sheet1!C3", HyperLink.kRange, "go");
		assertEquals("Sheet1!C3", RoundTrip.xlsb(book).getHyperlink(0, 1).getLinkURLString());
	}
}
