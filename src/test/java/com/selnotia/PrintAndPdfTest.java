package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Jobs 29 (page setup and printing) and 30 (PDF export), through WorkBook. A sheet of 100 rows of
 * 20 points and three columns: on A4 with margins of an inch at the top and bottom, 34 rows fill a
 * page, so the sheet prints on 3 pages.
 */
class PrintAndPdfTest {

	/** A printer job with no printer: it prints each page of the pageable onto an image, as a printer job does. */
	static class ImageJob extends CustomPrinterJob {
		final List<BufferedImage> pages = new ArrayList<>();
		final List<PageFormat> formats = new ArrayList<>();

		@Override
		public void print() throws PrinterException {
			Pageable pageable = getPageable();
			for (int i = 0; i < pageable.getNumberOfPages(); i++) {
				PageFormat format = pageable.getPageFormat(i);
				BufferedImage page = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics2D g = page.createGraphics();
				g.setColor(Color.white);
				g.fillRect(0, 0, page.getWidth(), page.getHeight());
				assertEquals(Printable.PAGE_EXISTS, pageable.getPrintable(i).print(g, format, i));
				g.dispose();
				pages.add(page);
				formats.add(format);
			}
		}
	}

	private static WorkBook sheet() throws Exception {
		WorkBook book = new WorkBook();
		for (int r = 0; r < 100; r++) {
			book.setRowHeight(r, 400);
			for (int c = 0; c < 3; c++)
				book.setText(r, c, "R" + (r + 1) + "C" + (c + 1));
		}
		return book;
	}

	/** The text of each page of the book's PDF. */
	private static List<String> pdfPages(WorkBook book) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		List<String> pages = new ArrayList<>();
		for (int p = 1; p <= reader.getNumberOfPages(); p++)
			pages.add(text.getTextFromPage(p));
		reader.close();
		return pages;
	}

	/** The dark pixels of the page within the box, in points. */
	private static int ink(BufferedImage page, int x1, int y1, int x2, int y2) {
		int n = 0;
		for (int y = y1; y < y2; y++)
			for (int x = x1; x < x2; x++)
				if ((page.getRGB(x, y) & 0xff) < 128)
					n++;
		return n;
	}

	@Test
	void printPutsTheSheetOnThePagesOfItsPageSetup() throws Exception {
		WorkBook book = sheet();
		book.setPrintNumberOfCopies(2);
		ImageJob job = new ImageJob();
		book.print(job, null);
		assertEquals(3, job.pages.size());
		// the job prints the copies of the page setup
		assertEquals(2, job.getCopies());
		BufferedImage first = job.pages.get(0), last = job.pages.get(2);
		assertEquals(595, first.getWidth());
		// the text of A1 at the top left corner within the margins; the last page ends after 32 rows
		assertTrue(ink(first, 54, 72, 84, 92) > 20);
		assertTrue(ink(last, 54, 72 + 31 * 20, 84, 72 + 32 * 20) > 20);
		assertEquals(0, ink(last, 54, 72 + 32 * 20 + 2, 84, 770));
	}

	/** A job over pages 2 to 3 of the sheet prints both of them, the second being the sheet's last page. */
	@Test
	void printOfAPageRangePrintsEachPageOfIt() throws Exception {
		WorkBook book = sheet();
		ImageJob job = new ImageJob();
		com.selnotia.sheet.PrintTask task = new com.selnotia.sheet.PrintTask(book.createView(), job, 0);
		task.setFirstPage(1);
		task.setLastPage(2);
		task.print(null);
		assertEquals(2, job.pages.size());
		BufferedImage last = job.pages.get(1);
		assertTrue(ink(last, 54, 72 + 31 * 20, 84, 72 + 32 * 20) > 20);
		assertEquals(0, ink(last, 54, 72 + 32 * 20 + 2, 84, 770));
	}

	/** A PDF of a printable that tells its pages as it prints them ends with its last page, not a blank one. */
	@Test
	void pdfOfAPrintableHoldsItsPagesAlone() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfWriter writer = new PdfWriter(out, new PdfFontMap(), null);
		writer.setPrintable((g, format, page) -> {
			if (page > 1)
				return Printable.NO_SUCH_PAGE;
			g.drawString("page " + (page + 1), 72, 72);
			return Printable.PAGE_EXISTS;
		});
		writer.print();
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(2).contains("page 2"));
	}

	@Test
	void exportPdfWritesTheCellsOnThePagesOfThePageSetup() throws Exception {
		WorkBook book = sheet();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(3, reader.getNumberOfPages());
		assertEquals(595, reader.getPageSize(1).getWidth(), 1);
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertTrue(text.getTextFromPage(1).contains("R1C1"));
		assertTrue(text.getTextFromPage(1).contains("R34C3"));
		assertFalse(text.getTextFromPage(1).contains("R35C1"));
		assertTrue(text.getTextFromPage(2).startsWith("R35C1"));
		assertTrue(text.getTextFromPage(3).contains("R100C3"));
	}

	@Test
	void exportPdfOfTheBookPrintsEverySheetShown() throws Exception {
		WorkBook book = new WorkBook();
		// the last sheet stays empty: it prints no page
		book.setNumSheets(4);
		for (int r = 0; r < 4; r++) {
			book.setText(r, 0, "k" + r);
			book.setNumber(r, 1, r + 1);
		}
		book.setText(1, 0, 0, "hidden");
		book.setSheet(1);
		book.setSheetHidden(WorkBook.SheetStateHidden);
		book.addChartSheet(2).setLinkRange("Sheet1!A1:B4", false);
		book.setPrintLandscape(true);
		book.setSheet(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out, null, false);
		PdfReader reader = new PdfReader(out.toByteArray());
		PdfTextExtractor text = new PdfTextExtractor(reader);
		assertEquals(2, reader.getNumberOfPages());
		// each sheet on its own paper: the chart sheet's pages are turned
		assertEquals(595, reader.getPageSize(1).getWidth(), 1);
		assertEquals(842, reader.getPageSize(2).getWidth(), 1);
		assertTrue(text.getTextFromPage(1).contains("k3 4"));
		assertFalse(text.getTextFromPage(1).contains("hidden"));
		// the chart sheet's page: the chart, its categories on the axis
		assertTrue(text.getTextFromPage(2).contains("k0") && text.getTextFromPage(2).contains("k3"));
		// the empty sheet alone has nothing to print
		book.setSheet(3);
		assertThrows(com.selnotia.util.FormatException.class, () -> book.exportPDF(new ByteArrayOutputStream()));
	}

	/** The PDF of the active sheet holds that sheet alone, whichever it is (the first is not printed too). */
	@Test
	void exportPdfOfTheActiveSheetPrintsItAlone() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		for (int s = 0; s < 3; s++)
			book.setText(s, 0, 0, "sheet" + (s + 1));
		book.setSheet(2);
		List<String> pages = pdfPages(book);
		assertEquals(1, pages.size());
		assertTrue(pages.get(0).contains("sheet3"));
	}

	@Test
	void exportPdfEmbedsTheFontsGivenAnEncoding() throws Exception {
		// a font of the system's font folders, by name
		assumeTrue(new PdfFontMap().getBaseFontParameters("DejaVu Sans") != null, "DejaVu Sans installed");
		WorkBook book = new WorkBook();
		book.setText(0, 0, "\u0141\u00f3d\u017a \u0158");
		RangeStyle font = book.getRangeStyle(0, 0, 0, 0);
		font.setFontName("DejaVu Sans");
		book.setRangeStyle(font, 0, 0, 0, 0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out, java.util.Map.of("DejaVu Sans", "Identity-H"), true);
		assertTrue(new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1).contains("\u0141\u00f3d\u017a \u0158"));
	}

	// ---- the rules the pages follow

	@Test
	void printAreaAndPageBreaksChooseTheCellsOfEachPage() throws Exception {
		WorkBook book = sheet();
		book.setPrintArea("A1:B40");
		book.addRowPageBreak(10);
		book.addColPageBreak(1);
		List<String> pages = pdfPages(book);
		// rows 1-10 and 11-40, columns A and B: down, then over
		assertEquals(4, pages.size());
		assertTrue(pages.get(0).startsWith("R1C1") && pages.get(0).contains("R10C1"));
		assertFalse(pages.get(0).contains("R11C1") || pages.get(0).contains("C2"));
		assertTrue(pages.get(1).startsWith("R11C1") && pages.get(1).contains("R40C1"));
		assertTrue(pages.get(2).startsWith("R1C2"));
		assertFalse(pages.get(3).contains("R41") || pages.get(3).contains("C3"));

		// the printer's pages run down, then over, too: column A alone on the second page
		book = sheet();
		book.addColPageBreak(1);
		ImageJob job = new ImageJob();
		book.print(job, null);
		assertEquals(6, job.pages.size());
		assertTrue(ink(job.pages.get(1), 54, 72, 84, 92) > 20);
		assertEquals(0, ink(job.pages.get(1), 90, 72, 200, 770));
		assertTrue(ink(job.pages.get(3), 90, 72, 110, 92) > 20);

		// whole columns print as far as the cells in use
		book.removeRowPageBreak(10);
		book.removeColPageBreak(1);
		book.setPrintArea("$A:$A");
		pages = pdfPages(book);
		assertEquals(3, pages.size());
		assertTrue(pages.get(2).contains("R100C1"));
		assertFalse(String.join("", pages).contains("C2"));
		// an empty print area clears it
		book.setPrintArea("");
		assertTrue(String.join("", pdfPages(book)).contains("R100C3"));
	}

	@Test
	void printTitlesRepeatOnEveryPage() throws Exception {
		WorkBook book = sheet();
		book.setPrintTitles("$1:$1");
		List<String> pages = pdfPages(book);
		assertEquals(3, pages.size());
		assertTrue(pages.get(1).startsWith("R1C1"));
		assertTrue(pages.get(1).contains("R35C1") && pages.get(2).startsWith("R1C1"));

		// a title column stands before the columns of every page across
		book = sheet();
		book.setPrintTitles("$A:$A");
		book.addColPageBreak(2);
		pages = pdfPages(book);
		assertEquals(6, pages.size());
		assertTrue(pages.get(3).startsWith("R1C1 R1C3"));
	}

	@Test
	void fitToPagesScalesTheSheetDown() throws Exception {
		WorkBook book = sheet();
		book.setPrintScaleFitToPage(true);
		book.setPrintScaleFitHPages(1);
		book.setPrintScaleFitVPages(1);
		// manual breaks give way to the fit
		book.addRowPageBreak(50);
		List<String> pages = pdfPages(book);
		assertEquals(1, pages.size());
		assertTrue(pages.get(0).contains("R1C1") && pages.get(0).contains("R100C3"));

		// no limit down: the columns already fit across, so nothing shrinks
		book.setPrintScaleFitVPages(0);
		assertEquals(3, pdfPages(book).size());
		ImageJob job = new ImageJob();
		book.print(job, null);
		assertEquals(3, job.pages.size());
	}

	@Test
	void paperAndOrientationSetThePage() throws Exception {
		WorkBook book = sheet();
		book.setPrintLandscape(true);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertEquals(842, reader.getPageSize(1).getWidth(), 1);
		// (595 - 144) / 20: 22 rows a page
		assertEquals(5, reader.getNumberOfPages());

		ImageJob job = new ImageJob();
		book.print(job, null);
		assertEquals(PageFormat.LANDSCAPE, job.formats.get(0).getOrientation());
		assertEquals(842, job.pages.get(0).getWidth(), 1);
		assertEquals(5, job.pages.size());

		// a paper of its own size (in twips), then a standard one in its place
		book.setPrintLandscape(false);
		book.setPrintPaperSize(10000, 15000);
		out.reset();
		book.exportPDF(out);
		assertEquals(500, new PdfReader(out.toByteArray()).getPageSize(1).getWidth(), 1);
		book.setPrintPaperSize((short) 1);
		out.reset();
		book.exportPDF(out);
		reader = new PdfReader(out.toByteArray());
		assertEquals(612, reader.getPageSize(1).getWidth(), 1);
		assertEquals(792, reader.getPageSize(1).getHeight(), 1);
		// a code above the first 41 has its paper's size (70, A6, in twips); a code of no known size
		// takes letter paper's
		book.setPrintPaperSize((short) 70);
		assertEquals(5953, book.getPrintPaperWidth());
		assertEquals(8391, book.getPrintPaperHeight());
		book.setPrintPaperSize((short) 100);
		assertEquals(12240, book.getPrintPaperWidth());
		// an XLS file whose SETUP record names no paper (code 0), as other programs write it
		book.setPrintPaperSize((short) 9);
		out.reset();
		book.write(out);
		byte[] xls = out.toByteArray();
		for (int i = 0; i + 5 < xls.length; i++)
			if (xls[i] == (byte) 0xA1 && xls[i + 1] == 0 && xls[i + 2] == 0x22 && xls[i + 3] == 0 && xls[i + 4] == 9 && xls[i + 5] == 0)
				xls[i + 4] = 0;
		WorkBook read = new WorkBook();
		read.read(new ByteArrayInputStream(xls));
		assertEquals(0, read.getPrintPaperSize());
		assertEquals(12240, read.getPrintPaperWidth());
	}

	@Test
	void cellsPrintInTheStyleOfTheirFont() throws Exception {
		WorkBook book = sheet();
		RangeStyle bold = book.getRangeStyle(1, 0, 1, 0);
		bold.setFontBold(true);
		book.setRangeStyle(bold, 1, 0, 1, 0);
		RangeStyle right = book.getRangeStyle(2, 0, 2, 0);
		right.setHorizontalAlignment(RangeStyle.HorizontalAlignmentRight);
		book.setRangeStyle(right, 2, 0, 2, 0);
		RangeStyle border = book.getRangeStyle(3, 0, 3, 0);
		border.setTopBorder(RangeStyle.BorderMedium);
		book.setRangeStyle(border, 3, 0, 3, 0);
		book.setColWidth(0, 30 * 256);
		ImageJob job = new ImageJob();
		book.print(job, null);
		// R1C1 plain and R2C1 bold, 20 points a row from the top margin; R3C1 at the right of its wide cell
		BufferedImage page = job.pages.get(0);
		int plain = ink(page, 54, 72, 90, 92), heavy = ink(page, 54, 92, 90, 112);
		assertTrue(plain > 20 && heavy > plain * 5 / 4, plain + " " + heavy);
		assertEquals(0, ink(page, 54, 112, 120, 132));
		assertTrue(ink(page, 150, 112, 210, 132) > 20);
		// a border: a line along the top of R4C1, beyond its text
		assertEquals(100 * 2, ink(page, 100, 132, 200, 134));
	}

	/** A cell's text takes its vertical alignment (bottom unless set), its indent, and lines of its width when it wraps. */
	@Test
	void cellTextTakesItsAlignmentIndentAndWrap() throws Exception {
		WorkBook book = sheet();
		book.setRowHeight(0, 1200);
		RangeStyle top = book.getRangeStyle(0, 0, 0, 0);
		top.setVerticalAlignment(RangeStyle.VerticalAlignmentTop);
		book.setRangeStyle(top, 0, 0, 0, 0);
		book.setText(0, 2, "aa bb cc dd ee");
		RangeStyle wrap = book.getRangeStyle(0, 2, 0, 2);
		wrap.setWordWrap(true);
		book.setRangeStyle(wrap, 0, 2, 0, 2);
		RangeStyle indent = book.getRangeStyle(1, 0, 1, 0);
		indent.setIndent(1);
		book.setRangeStyle(indent, 1, 0, 1, 0);
		ImageJob job = new ImageJob();
		book.print(job, null);
		BufferedImage page = job.pages.get(0);
		// A1 at the top of its 60 points, B1 at the bottom
		assertTrue(ink(page, 54, 72, 84, 92) > 20);
		assertEquals(0, ink(page, 54, 100, 84, 132));
		assertEquals(0, ink(page, 90, 72, 118, 112));
		assertTrue(ink(page, 90, 112, 118, 132) > 20);
		// C1's words on lines within its width, from the bottom up
		assertTrue(ink(page, 124, 72, 150, 112) > 20);
		assertEquals(0, ink(page, 154, 72, 300, 132));
		// A2 moved in by its indent
		assertEquals(0, ink(page, 54, 132, 61, 152));
		assertTrue(ink(page, 61, 132, 84, 152) > 20);
	}

	/** A number prints in the colour its format's section names, and as #s when it is wider than its cell. */
	@Test
	void numbersPrintInTheirFormatsColourOrAsHashesWhenTooWide() throws Exception {
		WorkBook book = sheet();
		book.setNumber(0, 0, -5);
		book.setNumber(0, 1, 45000);
		RangeStyle red = book.getRangeStyle(0, 0, 0, 0);
		red.setCustomFormat("0;[Red]-0");
		book.setRangeStyle(red, 0, 0, 0, 0);
		RangeStyle date = book.getRangeStyle(0, 1, 0, 1);
		date.setCustomFormat("yyyy-mm-dd");
		book.setRangeStyle(date, 0, 1, 0, 1);
		ImageJob job = new ImageJob();
		book.print(job, null);
		int reds = 0;
		for (int y = 72; y < 92; y++)
			for (int x = 54; x < 86; x++)
				reds += (job.pages.get(0).getRGB(x, y) & 0xffffff) == 0xff0000 ? 1 : 0;
		assertTrue(reds > 10, "red " + reds);
		String page = pdfPages(book).get(0);
		assertTrue(page.contains("#") && !page.contains("03-15"), page);
		book.setColWidth(1, 4000);
		assertTrue(pdfPages(book).get(0).contains("2023-03-15"));
	}

	/** An underlined or struck out font draws its line along the text: a row of ink as long as the text. */
	@Test
	void underlineAndStrikeoutPrintTheirLines() throws Exception {
		WorkBook book = sheet();
		book.setColWidth(0, 8000);
		RangeStyle large = book.getRangeStyle(0, 0, 2, 0);
		large.setFontSize(24);
		book.setRangeStyle(large, 0, 0, 2, 0);
		RangeStyle under = book.getRangeStyle(0, 0, 0, 0);
		under.setFontUnderline(RangeStyle.UnderlineSingle);
		book.setRangeStyle(under, 0, 0, 0, 0);
		RangeStyle strike = book.getRangeStyle(1, 0, 1, 0);
		strike.setFontStrikeout(true);
		book.setRangeStyle(strike, 1, 0, 1, 0);
		for (int row = 0; row < 3; row++)
			book.setRowHeight(row, 800);
		ImageJob job = new ImageJob();
		book.print(job, null);
		BufferedImage page = job.pages.get(0);
		for (int row = 0; row < 3; row++) {
			int longest = 0;
			for (int y = 72 + row * 40; y < 112 + row * 40; y++)
				longest = Math.max(longest, ink(page, 54, y, 200, y + 1));
			// R1C1, R2C1 lined, R3C1 plain
			assertEquals(row < 2, longest > 50, "row " + row + ": " + longest);
		}
	}

	/** A border prints in its style: dashes, dots, or two thin lines for a double one. */
	@Test
	void bordersPrintInTheirStyles() throws Exception {
		WorkBook book = sheet();
		book.setColWidth(0, 30 * 256);
		short[] styles = {RangeStyle.BorderThin, RangeStyle.BorderDashed, RangeStyle.BorderDotted, RangeStyle.BorderDouble};
		for (int i = 0; i < styles.length; i++) {
			RangeStyle border = book.getRangeStyle(i + 1, 0, i + 1, 0);
			border.setTopBorder(styles[i]);
			book.setRangeStyle(border, i + 1, 0, i + 1, 0);
		}
		ImageJob job = new ImageJob();
		book.print(job, null);
		BufferedImage page = job.pages.get(0);
		// along the top of A2 to A5, beyond their text: all, three in four, one in two
		int solid = ink(page, 100, 92, 200, 93), dashed = ink(page, 100, 112, 200, 113), dotted = ink(page, 100, 132, 200, 133);
		assertEquals(100, solid);
		assertTrue(dashed > 65 && dashed < 85, "dashed " + dashed);
		assertTrue(dotted > 40 && dotted < 60, "dotted " + dotted);
		assertEquals(100, ink(page, 100, 152, 200, 153));
		assertEquals(0, ink(page, 100, 153, 200, 154));
		assertEquals(100, ink(page, 100, 154, 200, 155));
	}

	/** A row grown by a larger font or wrapped text is that tall in a range's image and on the printed page, its height not read first. */
	@Test
	void aRowGrownByALargerFontOrWrappedTextIsImagedAndPrintedThatTall() throws Exception {
		WorkBook[] books = new WorkBook[2];
		for (int i = 0; i < 2; i++) {
			books[i] = new WorkBook();
			books[i].setText(0, 0, "large");
			books[i].setText(1, 0, "next");
			RangeStyle large = books[i].getRangeStyle(0, 0, 0, 0);
			large.setFontSize(24);
			books[i].setRangeStyle(large, 0, 0, 0, 0);
		}
		assertTrue(books[0].sheetRangeToImage(0, 0, 1, 0).getHeight() > 3 * 17);
		ImageJob job = new ImageJob();
		books[1].print(job, null);
		// "next" below the grown row, past the two rows of 12.75 points
		assertTrue(ink(job.pages.get(0), 54, 72 + 27, 100, 72 + 60) > 0);

		// wrapped text takes the lines it is painted in: a word to a line where two don't fit the column
		WorkBook wrapped = new WorkBook();
		wrapped.setText(0, 0, "abcd abcd abcd abcd abcd abcd");
		RangeStyle wrap = wrapped.getRangeStyle(0, 0, 0, 0);
		wrap.setWordWrap(true);
		wrapped.setRangeStyle(wrap, 0, 0, 0, 0);
		assertEquals(6 * 17, wrapped.sheetRangeToImage(0, 0, 0, 0).getHeight());
	}

	/** A merged range's box shows on each side, its right and bottom edges those of its last column and row. */
	@Test
	void aMergedRangesBorderIsPaintedOnEachSide() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle box = book.getRangeStyle(1, 1, 2, 3);
		box.setMergeCells(true);
		box.setTopBorder(RangeStyle.BorderThick);
		box.setBottomBorder(RangeStyle.BorderThick);
		box.setLeftBorder(RangeStyle.BorderThick);
		box.setRightBorder(RangeStyle.BorderThick);
		book.setRangeStyle(box, 1, 1, 2, 3);
		BufferedImage image = book.sheetRangeToImage(0, 0, 3, 4);
		int w = image.getWidth() / 5, h = image.getHeight() / 4;
		assertEquals(ink(image, w, h + 3, w + 3, 3 * h - 3), ink(image, 4 * w - 3, h + 3, 4 * w, 3 * h - 3));
		assertEquals(ink(image, w + 3, h, 4 * w - 3, h + 3), ink(image, w + 3, 3 * h - 3, 4 * w - 3, 3 * h));
		assertTrue(ink(image, 4 * w - 3, h + 3, 4 * w, 3 * h - 3) > 0);
	}

	/** A range's image is painted where there is no screen (java.awt.headless, as on a server): see main. */
	@Test
	void rangeImageNeedsNoScreen() throws Exception {
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
				"-cp", System.getProperty("java.class.path"), PrintAndPdfTest.class.getName()).redirectErrorStream(true).start();
		String out = new String(child.getInputStream().readAllBytes());
		assertEquals(0, child.waitFor(), out);
	}

	/** Paints a range's image in a JVM of its own, started headless by rangeImageNeedsNoScreen. */
	public static void main(String[] args) throws Exception {
		assertTrue(ink(sheet().sheetRangeToImage(0, 0, 2, 2), 0, 0, 20, 17) > 5);
	}

	/**
	 * Text wider than its cell runs on over empty neighbours, to the left when right aligned, with no grid line
	 * through it; a cell's fill hides the grid too.
	 */
	@Test
	void textRunsOnOverEmptyCellsAndHidesTheGrid() throws Exception {
		WorkBook book = sheet();
		book.setPrintGridLines(true);
		book.clearRange(0, 1, 1, 2);
		book.setText(0, 0, "a long text running on");
		// over cells with a format but no value too
		RangeStyle blank = book.getRangeStyle(0, 1, 0, 2);
		blank.setFontItalic(true);
		book.setRangeStyle(blank, 0, 1, 0, 2);
		book.clearRange(2, 0, 2, 0);
		RangeStyle right = book.getRangeStyle(2, 1, 2, 1);
		right.setHorizontalAlignment(RangeStyle.HorizontalAlignmentRight);
		book.setRangeStyle(right, 2, 1, 2, 1);
		book.setText(2, 1, "to the left");
		RangeStyle fill = book.getRangeStyle(3, 0, 3, 0);
		fill.setPattern(RangeStyle.PatternSolid);
		fill.setPatternFG(0xFFFF00);
		book.setRangeStyle(fill, 3, 0, 3, 0);
		ImageJob job = new ImageJob();
		book.print(job, null);
		BufferedImage page = job.pages.get(0);
		// the line between A and B over the rows' tops, above their text: hidden in rows 1 and 4, shown in row 2
		for (int row = 0; row < 4; row++) {
			int grey = 0;
			for (int y = 73 + row * 20; y < 78 + row * 20; y++)
				for (int x = 84; x < 90; x++)
					grey += (page.getRGB(x, y) & 0xffffff) % 0x10101 == 0 && (page.getRGB(x, y) & 0xff) < 0xf0 ? 1 : 0;
			assertEquals(row == 1, grey > 0, "row " + (row + 1) + ": " + grey);
		}
		// C3's text in A3
		assertTrue(ink(page, 54, 112, 86, 132) > 20);

		// centred across A5:C5, over B5
		book.clearRange(4, 1, 4, 2);
		book.setText(4, 0, "mid");
		RangeStyle across = book.getRangeStyle(4, 0, 4, 2);
		across.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenterAcrossCells);
		book.setRangeStyle(across, 4, 0, 4, 2);
		job = new ImageJob();
		book.print(job, null);
		assertEquals(0, ink(job.pages.get(0), 54, 152, 86, 172));
		assertTrue(ink(job.pages.get(0), 88, 152, 118, 172) > 20);
	}

	@Test
	void picturesAndChartsPrintOverTheCellsTheyCover() throws Exception {
		WorkBook book = sheet();
		BufferedImage red = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 40, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(red, "png", png);
		// from the top left corner of B3 to that of D7: rows 3 to 6 of 20 points
		book.addPicture(1, 2, 3, 6, png.toByteArray());
		ImageJob job = new ImageJob();
		book.print(job, null);
		BufferedImage page = job.pages.get(0);
		assertEquals(0xff0000, page.getRGB(100, 72 + 2 * 20 + 40) & 0xffffff);
		for (int x = 54; x < 300; x++)
			assertTrue((page.getRGB(x, 72 + 6 * 20 + 4) & 0xffff) != 0, "red below row 6");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		assertTrue(new String(new PdfReader(out.toByteArray()).getPageContent(1), "ISO-8859-1").contains(" Do"));

		// a chart over E10:I20 of the data of another sheet: its bars, and its categories on its axis
		book.setNumSheets(2);
		for (int r = 0; r < 4; r++) {
			book.setText(1, r, 0, "k" + r);
			book.setNumber(1, r, 1, r + 1);
		}
		book.addChart(4, 9, 9, 20).setLinkRange("Sheet2!A1:B4", false);
		job = new ImageJob();
		book.print(job, null);
		int bars = 0;
		for (int y = 72 + 9 * 20; y < 72 + 20 * 20; y++)
			for (int x = 54; x < 400; x++) {
				int rgb = job.pages.get(0).getRGB(x, y);
				bars += (rgb & 0xff) > 200 && (rgb >> 16 & 0xff) < 180 ? 1 : 0;
			}
		assertTrue(bars > 500, "bars " + bars);
		out.reset();
		book.exportPDF(out);
		assertTrue(new PdfTextExtractor(new PdfReader(out.toByteArray())).getTextFromPage(1).contains("k3"));
	}

	/**
	 * A chart cut by a page's or an image's edge keeps its size, the part past the edge left out (it was
	 * squeezed into the cells shown): the image of the top rows is the top of the image of the whole chart.
	 */
	@Test
	void aChartCutByTheEdgeKeepsItsSize() throws Exception {
		WorkBook book = sheet();
		book.addChart(0, 0, 3, 10).setLinkRange("B1:B4", false);
		for (int r = 0; r < 4; r++)
			book.setNumber(r, 1, r + 1);
		BufferedImage whole = book.sheetRangeToImage(0, 0, 10, 3), top = book.sheetRangeToImage(0, 0, 4, 3);
		int differ = 0;
		for (int y = 0; y < top.getHeight(); y++)
			for (int x = 0; x < top.getWidth(); x++)
				differ += whole.getRGB(x, y) != top.getRGB(x, y) ? 1 : 0;
		assertTrue(differ < top.getWidth(), "differ " + differ);
	}

	/** A chart printed at a quarter of the size is all a quarter of the size, its text too: it shows the labels it shows at full size. */
	@Test
	void aChartPrintsAtThePagesScale() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		for (int r = 0; r < 10; r++)
			book.setNumber(1, r, 0, r % 7);
		book.setText(0, 0, "x");
		book.addChart(1, 1, 6, 13).setLinkRange("Sheet2!$A$1:$A$10", false);
		String full = pdfPages(book).get(0);
		book.setPrintScale(25);
		assertEquals(full, pdfPages(book).get(0));
	}

	@Test
	void autoShapesPrintOverTheCellsTheyCover() throws Exception {
		WorkBook book = sheet();
		// a red rectangle from the top left corner of B3 to that of D7, a text box over F3:H7
		AutoShape box = book.addAutoShape(1, 2, 3, 6, AutoShape.Rectangle);
		ShapeFormat format = box.getFormat();
		format.setFill(0xFF0000);
		box.setFormat();
		book.addAutoShape(5, 2, 7, 6, AutoShape.TextBox).setText("Boxed");
		ImageJob job = new ImageJob();
		book.print(job, null);
		BufferedImage page = job.pages.get(0);
		assertEquals(0xff0000, page.getRGB(100, 72 + 2 * 20 + 40) & 0xffffff);
		for (int x = 54; x < 300; x++)
			assertTrue((page.getRGB(x, 72 + 6 * 20 + 4) & 0xffff) != 0, "red below row 6");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.exportPDF(out);
		PdfReader reader = new PdfReader(out.toByteArray());
		assertTrue(new String(reader.getPageContent(1), "ISO-8859-1").contains("1 0 0 rg"));
		assertTrue(new PdfTextExtractor(reader).getTextFromPage(1).contains("Boxed"));
	}

	@Test
	void headerAndFooterCodesAreExpandedOnEachPage() throws Exception {
		WorkBook book = sheet();
		book.setSheetName(0, "Sales");
		book.setPrintHeader("&LPage &P of &N\nin &A");
		book.setPrintFooter("&C&&&P+1");
		List<String> pages = pdfPages(book);
		// a line break starts the header's next line
		assertTrue(pages.get(1).contains("Page 2 of 3\n in Sales"), pages.get(1));
		assertTrue(pages.get(2).contains("&4"));
		assertFalse(String.join("", pages).contains("&P"));

		book.setPrintAutoPageNumbering(false);
		book.setPrintStartPageNumber(5);
		pages = pdfPages(book);
		assertTrue(pages.get(1).contains("Page 6 of 3"));

		// codes with no text of their own (a colour, a picture's place) print nothing
		book.setPrintHeader("&CPage &P&K00FF00&G");
		ImageJob job = new ImageJob();
		book.print(job, null);
		assertTrue(ink(job.pages.get(0), 250, 30, 300, 60) > 20);
		assertEquals(0, ink(job.pages.get(0), 330, 30, 595, 60));

		// &U underlines what follows: a row of ink as long as the text
		book.setPrintHeader("&C&20&UWWWW");
		job = new ImageJob();
		book.print(job, null);
		int longest = 0;
		for (int y = 20; y < 72; y++)
			longest = Math.max(longest, ink(job.pages.get(0), 200, y, 400, y + 1));
		assertTrue(longest > 60, "underline " + longest);

		// each section starts in the default font (a centre's &B makes it bold after a bold left one); &P+1 adds one
		WorkBook bold = new WorkBook();
		RangeStyle style = bold.getRangeStyle(0, 0, 0, 0);
		style.setFontBold(true);
		bold.setRangeStyle(style, 0, 0, 0, 0);
		bold.setText(0, 0, "x");
		bold.setPrintHeader("&L&BWWWW&C&BWWWW");
		bold.setPrintFooter("&C&B&P+1");
		job = new ImageJob();
		bold.print(job, null);
		BufferedImage page = job.pages.get(0);
		assertEquals(ink(page, 40, 20, 150, 60), ink(page, 250, 20, 350, 60));
		// "2" in the middle of the footer, not "1+1"
		assertTrue(ink(page, 292, 780, 304, 820) > 0);
		assertEquals(0, ink(page, 250, 780, 292, 820) + ink(page, 304, 780, 350, 820));
		// the PDF's text all in the bold font
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bold.exportPDF(out);
		PdfDictionary fonts = new PdfReader(out.toByteArray()).getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
		for (PdfName key : fonts.getKeys())
			assertEquals("/Helvetica-Bold", fonts.getAsDict(key).getAsName(PdfName.BASEFONT).toString());
	}

	/** A book read from a file (XLS, XLSX, or by its URL) takes its name: a header's &F prints it, without its folder. */
	@Test
	void aBookReadFromAFilePrintsItsNameForAmpF(@TempDir Path dir) throws Exception {
		WorkBook book = sheet();
		book.setPrintHeader("&C&F");
		assertTrue(pdfPages(book).get(0).contains("Workbook"));
		book.write(dir.resolve("Prices.xls").toString());
		book.writeXLSX(dir.resolve("Prices.xlsx").toString());
		WorkBook read = new WorkBook();
		read.read(dir.resolve("Prices.xls").toString());
		WorkBook readX = new WorkBook();
		readX.readXLSX(dir.resolve("Prices.xlsx").toString());
		WorkBook readUrl = new WorkBook();
		readUrl.readURL(dir.resolve("Prices.xls").toUri().toString());
		for (WorkBook b : new WorkBook[] { read, readX, readUrl }) {
			String page = pdfPages(b).get(0);
			assertTrue(page.contains(b == readX ? "Prices.xlsx" : "Prices.xls"), page);
			assertFalse(page.contains(dir.getFileName().toString()), page);
		}
	}

	/** SpreadsheetML has no page breaks (first commit): the others are kept there too. */
	@Test
	void pageSetupIsKeptThroughXlsXlsxXlsbAndSpreadsheetMl() throws Exception {
		WorkBook book = sheet();
		book.setPrintHeader("&LLeft &P&RRight");
		book.setPrintFooter("&CFoot &N");
		book.setPrintLeftMargin(0.5);
		book.setPrintTopMargin(1.25);
		book.setPrintHeaderMargin(0.3);
		book.setPrintFooterMargin(0);
		book.setPrintPaperSize((short) 1);
		book.setPrintLandscape(true);
		book.setPrintScaleFitToPage(true);
		book.setPrintScaleFitHPages(1);
		book.setPrintScaleFitVPages(2);
		book.setPrintArea("A1:B50");
		book.setPrintTitles("$1:$1");
		book.addRowPageBreak(20);
		book.addColPageBreak(1);
		book.setPrintGridLines(true);
		book.setPrintHCenter(true);
		book.setPrintAutoPageNumbering(false);
		book.setPrintStartPageNumber(3);
		for (String format : new String[] {"xls", "xlsx", "xlsb", "xml"}) {
			WorkBook read = format.equals("xls") ? RoundTrip.xls(book) : format.equals("xlsx") ? RoundTrip.xlsx(book)
					: format.equals("xlsb") ? RoundTrip.xlsb(book) : RoundTrip.xml(book);
			assertEquals("&LLeft &P&RRight", read.getPrintHeader(), format);
			assertEquals("&CFoot &N", read.getPrintFooter(), format);
			assertEquals(0.5, read.getPrintLeftMargin(), 1e-9, format);
			assertEquals(1.25, read.getPrintTopMargin(), 1e-9, format);
			assertEquals(0.3, read.getPrintHeaderMargin(), 1e-9, format);
			assertEquals(0, read.getPrintFooterMargin(), 1e-9, format);
			assertEquals(1, read.getPrintPaperSize(), format);
			assertTrue(read.isPrintLandscape() && read.isPrintScaleFitToPage() && read.isPrintGridLines() && read.isPrintHCenter(), format);
			assertEquals(2, read.getPrintScaleFitVPages(), format);
			assertEquals("Sheet1!A1:B50", read.getPrintArea(), format);
			assertArrayEquals(new int[] {20}, read.getRowPageBreaks(), format);
			assertArrayEquals(new int[] {1}, read.getColPageBreaks(), format);
			assertFalse(read.isPrintAutoPageNumbering(), format);
			assertEquals(3, read.getPrintStartPageNumber(), format);
			// the print area fitted on 1 page across and 2 down, the titles read on each, numbered from 3
			List<String> pages = pdfPages(read);
			assertEquals(2, pages.size(), format);
			assertTrue(pages.get(1).contains("Left 4") && pages.get(1).contains("R1C1") && pages.get(1).contains("R50C2"), format);
		}
	}
}
