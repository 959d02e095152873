package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableStyleElement;

/**
 * Jobs 13 (styles, palette, default font), 14 (conditional formats and data validation), 25 (tables
 * and table styles) and 27 (protection and locks), through WorkBook.
 */
class StylesAndTablesTest {

	/** Font, number format, fill, border and alignment of A1, as one line. */
	private static String style(WorkBook book, int row, int col) throws Exception {
		RangeStyle s = book.getRangeStyle(row, col, row, col);
		return s.getFontName() + " " + s.getFontSize() + (s.getFontBold() ? " bold" : "") + (s.getFontItalic() ? " italic" : "")
				+ " u" + s.getFontUnderline() + (s.isShrinkToFit() ? " shrink" : "") + (s.getMergeCells() ? " merged" : "")
				+ " #" + Integer.toHexString(s.getFontColor()) + " " + s.getCustomFormat() + " fill " + s.getPattern() + " #"
				+ Integer.toHexString(s.getPatternFG()) + " top " + s.getTopBorder() + " #" + Integer.toHexString(s.getTopBorderColor())
				+ " align " + s.getHorizontalAlignment() + "/" + s.getVerticalAlignment() + (s.isWordWrap() ? " wrap" : "");
	}

	@Test
	void rangeStyleIsReadBackShownAndKeptInXls() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1234.5);
		book.setText(0, 1, "text");
		RangeStyle s = book.getRangeStyle(0, 0, 0, 1);
		s.setFontName("Courier New");
		s.setFontSize(14);
		s.setFontBold(true);
		s.setFontColor(0xFF0000);
		s.setFontUnderline(RangeStyle.UnderlineDouble);
		s.setCustomFormat("#,##0.00");
		s.setPattern(RangeStyle.PatternSolid);
		s.setPatternFG(0x00FF00);
		s.setTopBorder(RangeStyle.BorderThin);
		s.setTopBorderColor(0x0000FF);
		s.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
		s.setVerticalAlignment(RangeStyle.VerticalAlignmentTop);
		s.setWordWrap(true);
		book.setRangeStyle(s, 0, 0, 0, 1);
		RangeStyle merged = book.getRangeStyle(2, 0, 2, 2);
		merged.setShrinkToFit(true);
		merged.setMergeCells(true);
		book.setRangeStyle(merged, 2, 0, 2, 2);

		String expected = "Courier New 14 bold u2 #ff0000 #,##0.00 fill 1 #ff00 top 1 #ff align 2/0 wrap";
		String shrunk = "Arial 10 u0 shrink merged #0 General fill 0 #0 top 0 #0 align 0/2";
		assertEquals(expected, style(book, 0, 0));
		assertEquals(expected, style(book, 0, 1));
		assertEquals("1,234.50", book.getFormattedText(0, 0));
		assertEquals(shrunk, style(book, 2, 0));
		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book), RoundTrip.xml(book) }) {
			assertEquals(expected, style(read, 0, 0));
			assertEquals(shrunk, style(read, 2, 0));
			assertEquals("1,234.50", read.getFormattedText(0, 0));
		}
		// a color that is no palette entry keeps its RGB value where the file can hold it
		RangeStyle rgb = book.getRangeStyle(4, 0, 4, 0);
		rgb.setFontColor(0x336699);
		rgb.setPattern(RangeStyle.PatternSolid);
		rgb.setPatternFG(0x336699);
		book.setRangeStyle(rgb, 4, 0, 4, 0);
		// and a font of a color near it (the same nearest palette entry) is a font of its own
		RangeStyle near = book.getRangeStyle(4, 1, 4, 1);
		near.setFontColor(0x336690);
		book.setRangeStyle(near, 4, 1, 4, 1);
		// the accounting underline, and a gradient fill (SpreadsheetML has none: solid)
		RangeStyle accounting = book.getRangeStyle(5, 0, 5, 0);
		accounting.setFontUnderline((short) 0x21);
		accounting.setGradientTwoColor(1, 1, 0xFF0000, 0x00FF00);
		book.setRangeStyle(accounting, 5, 0, 5, 0);
		for (WorkBook read : new WorkBook[] { book, RoundTrip.xlsx(book), RoundTrip.xlsb(book), RoundTrip.xml(book) }) {
			assertEquals(0x336699, read.getRangeStyle(4, 0, 4, 0).getFontColor());
			assertEquals(0x336690, read.getRangeStyle(4, 1, 4, 1).getFontColor());
			assertEquals(0x336699, read.getRangeStyle(4, 0, 4, 0).getPatternFG());
			assertEquals(0x21, read.getRangeStyle(5, 0, 5, 0).getFontUnderline());
		}
	}

	@Test
	void bordersAndFillsArePaintedOverTheGrid() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle s = book.getRangeStyle(0, 1, 0, 1);
		s.setBottomBorder(RangeStyle.BorderThin);
		s.setBottomBorderColor(0xFF0000);
		s.setRightBorder(RangeStyle.BorderThin);
		s.setRightBorderColor(0x0000FF);
		book.setRangeStyle(s, 0, 1, 0, 1);
		RangeStyle black = book.getRangeStyle(0, 0, 0, 0);
		black.setPattern(RangeStyle.PatternSolid);
		black.setPatternFG(0);
		book.setRangeStyle(black, 0, 0, 0, 0);
		RangeStyle none = book.getRangeStyle(1, 0, 1, 0); // a colour with no pattern fills nothing
		none.setPatternFG(0xFF0000);
		book.setRangeStyle(none, 1, 0, 1, 0);
		for (int r = 0; r < 2; r++)
			book.setText(r, 2, "x");
		java.awt.image.BufferedImage img = book.sheetRangeToImage(0, 0, 1, 2);
		int w = img.getWidth() / 3, h = img.getHeight() / 2;
		assertEquals("ff0000 0000ff 000000 ffffff", String.format("%06x %06x %06x %06x", img.getRGB(w + w / 2, h - 1) & 0xFFFFFF,
				img.getRGB(2 * w - 1, h / 2) & 0xFFFFFF, img.getRGB(w / 2, h / 2) & 0xFFFFFF, img.getRGB(w / 2, h + h / 2) & 0xFFFFFF));
	}

	@Test
	void styleOfWholeColumnsAndRowsIsTheirsKeptAndPainted() throws Exception {
		WorkBook book = new WorkBook();
		book.setSelection("B:B");
		RangeStyle col = book.getRangeStyle();
		col.setPattern(RangeStyle.PatternSolid);
		col.setPatternFG(0xFFFF00);
		book.setRangeStyle(col);
		book.setSelection("3:3");
		RangeStyle row = book.getRangeStyle();
		row.setFontItalic(true);
		book.setRangeStyle(row);
		assertTrue(book.getLastRow() < 10); // no cell made in each row of the column: B3 alone, where the row crosses it
		for (WorkBook b : new WorkBook[] { book, RoundTrip.xlsx(book) }) {
			assertEquals(0xFFFF00, b.getRangeStyle(5000, 1, 5000, 1).getPatternFG());
			assertTrue(b.getRangeStyle(2, 200, 2, 200).getFontItalic());
			assertEquals("ffff00 true", Integer.toHexString(b.getRangeStyle(2, 1, 2, 1).getPatternFG()) + " " + b.getRangeStyle(2, 1, 2, 1).getFontItalic());
			java.awt.image.BufferedImage img = b.sheetRangeToImage(0, 0, 3, 1);
			assertEquals(0xFFFF00, img.getRGB(img.getWidth() * 3 / 4, img.getHeight() * 7 / 8) & 0xFFFFFF);
		}
		// an entry in an empty cell of a column formatted as text stays text
		book.setSelection("D:D");
		RangeStyle text = book.getRangeStyle();
		text.setCustomFormat("@");
		book.setRangeStyle(text);
		book.setEntry(4, 3, "00123");
		assertEquals("00123", book.getText(4, 3));
	}

	@Test
	void styleOfTheSelectionChangesOnlyWhatIsSetOnCellsThatDiffer() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle bold = book.getRangeStyle(0, 0, 0, 0);
		bold.setFontBold(true);
		book.setRangeStyle(bold, 0, 0, 0, 0);
		RangeStyle percent = book.getRangeStyle(1, 0, 1, 0);
		percent.setCustomFormat("0.0%");
		book.setRangeStyle(percent, 1, 0, 1, 0);
		book.setNumber(1, 0, 0.25);

		// a selection replaces the one before it
		book.setSelection(5, 5, 6, 6);
		book.setSelection(0, 0, 1, 0);
		RangeStyle both = book.getRangeStyle();
		both.setFontItalic(true);
		book.setRangeStyle(both);

		assertTrue(book.getRangeStyle(0, 0, 0, 0).getFontBold());
		assertTrue(book.getRangeStyle(0, 0, 0, 0).getFontItalic());
		assertEquals("General", book.getRangeStyle(0, 0, 0, 0).getCustomFormat());
		assertFalse(book.getRangeStyle(1, 0, 1, 0).getFontBold());
		assertTrue(book.getRangeStyle(1, 0, 1, 0).getFontItalic());
		assertEquals("25.0%", book.getFormattedText(1, 0));
		assertFalse(book.getRangeStyle(5, 5, 5, 5).getFontItalic());
	}

	/** A1 "Hello World" with "World" (characters 6 to 11) bold and red, as a caller makes a rich text. */
	private static WorkBook richText() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello World");
		book.setColWidth(0, 5000);
		book.setSelection(0, 0, 0, 0);
		book.setTextSelection(6, 11);
		RangeStyle world = book.getRangeStyle();
		world.setFontBold(true);
		world.setFontColor(0xFF0000);
		book.setRangeStyle(world);
		return book;
	}

	/** The font of the characters start to end of A1, as getRangeStyle reads it after setTextSelection. */
	private static String runFont(WorkBook book, int start, int end) throws Exception {
		book.setSelection(0, 0, 0, 0);
		book.setTextSelection(start, end);
		RangeStyle s = book.getRangeStyle();
		return (s.getFontBold() ? "bold " : "") + "#" + Integer.toHexString(s.getFontColor());
	}

	@Test
	void richTextHasRunsOfFontsReadBackAndPaintedEachInItsFont() throws Exception {
		WorkBook book = richText();
		assertEquals("#0", runFont(book, 0, 5));
		assertEquals("bold #ff0000", runFont(book, 6, 11));
		// the cell selected again (by its place or by its name) is the cell: its format is as it was
		book.setSelection(0, 0, 0, 0);
		assertFalse(book.getRangeStyle().getFontBold());
		runFont(book, 6, 11);
		book.setSelection("A1");
		assertFalse(book.getRangeStyle().getFontBold());
		assertEquals("Hello World", book.getText(0, 0));
		// "World" in red on the right of "Hello" in black
		java.awt.image.BufferedImage img = book.sheetRangeToImage(0, 0, 0, 0);
		int firstRed = img.getWidth(), lastBlack = 0;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				firstRed = (img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? Math.min(firstRed, x) : firstRed;
				lastBlack = (img.getRGB(x, y) & 0xFFFFFF) == 0 ? Math.max(lastBlack, x) : lastBlack;
			}
		assertTrue(lastBlack > 0 && firstRed > lastBlack && firstRed < img.getWidth(), lastBlack + " " + firstRed);
	}

	@Test
	void richTextKeepsItsRunsThroughEachFileFormat() throws Exception {
		WorkBook book = richText();
		for (WorkBook read : new WorkBook[] { RoundTrip.xlsx(RoundTrip.xlsx(book)), RoundTrip.xlsb(RoundTrip.xlsb(book)),
				RoundTrip.xml(RoundTrip.xml(book)), RoundTrip.xls(book) }) {
			assertEquals("Hello World", read.getText(0, 0));
			assertEquals("#0 bold #ff0000", runFont(read, 0, 5) + " " + runFont(read, 6, 11));
		}
	}

	@Test
	void paletteAndDefaultFontAreKeptInXls() throws Exception {
		WorkBook book = new WorkBook();
		book.setPaletteEntry(3, 10, 20, 30);
		book.setDefaultFontName("Verdana");
		assertEquals(0x0A141E, book.getPaletteEntry(3));
		assertEquals(0xFF0000, book.getPaletteEntry(2));
		assertEquals("Verdana", book.getRangeStyle(4, 4, 4, 4).getFontName());
		// a cell in the palette's colour (XLS names it by its entry, the palette written after the formats)
		RangeStyle s = book.getRangeStyle(0, 0, 0, 0);
		s.setFontColor(0x0A141E);
		s.setPattern(RangeStyle.PatternSolid);
		s.setPatternFG(0x0A141E);
		book.setRangeStyle(s, 0, 0, 0, 0);

		for (WorkBook read : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book) }) {
			assertEquals(0x0A141E, read.getPaletteEntry(3));
			assertEquals(0x0A141E, read.getRangeStyle(0, 0, 0, 0).getFontColor());
			assertEquals(0x0A141E, read.getRangeStyle(0, 0, 0, 0).getPatternFG());
			assertEquals("Verdana", read.getRangeStyle(4, 4, 4, 4).getFontName());
		}
	}
	@Test
	void conditionalFormatAndValidationAreCheckedAndKeptInXls() throws Exception {
		WorkBook book = new WorkBook();
		book.setSelection(0, 0, 4, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeCell);
		cf.setOperator(ConditionFormat.eOperatorGreaterThan);
		cf.setFormula1("25", 0, 0);
		RangeStyle s = cf.getRangeStyle();
		s.setFontBold(true);
		s.setFontUnderline(RangeStyle.UnderlineSingle);
		s.setCustomFormat("0.0%");
		s.setFontStrikeout(true);
		s.setPattern(RangeStyle.PatternSolid);
		s.setPatternFG(0xFFFF00);
		s.setFontColor(0xFF0000);
		s.setBottomBorder(RangeStyle.BorderThin);
		cf.setRangeStyle(s);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		// a formula's relative references are kept for each cell; two conditions on a range
		book.setSelection(5, 0, 8, 0);
		ConditionFormat relative = book.CreateConditionFormat();
		relative.setType(ConditionFormat.eTypeFormula);
		relative.setFormula1("B6>A6", 5, 0);
		ConditionFormat equal = book.CreateConditionFormat();
		equal.setType(ConditionFormat.eTypeCell);
		equal.setOperator(ConditionFormat.eOperatorEqual);
		equal.setFormula1("7", 5, 0);
		book.setConditionalFormats(new ConditionFormat[] { relative, equal });

		book.setSelection(0, 1, 4, 1);
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eInteger);
		dv.setOperator(DataValidation.eBetween);
		dv.setFormula1("1");
		dv.setFormula2("10");
		dv.setErrorBoxText("1 to 10");
		book.setDataValidation(dv);
		book.setSelection(0, 3, 2, 3);
		DataValidation custom = book.CreateDataValidation();
		custom.setType(DataValidation.eFormula);
		custom.setFormula1("ISNUMBER(A1)");
		custom.setAllowBlank(false);
		book.setDataValidation(custom);

		book.setEntry(2, 1, "5");
		assertEquals(5, book.getNumber(2, 1), 0);
		assertThrows(Exception.class, () -> book.setEntry(2, 1, "50"));
		assertEquals(5, book.getNumber(2, 1), 0);
		book.setEntry(2, 0, "50"); // outside the rule's cells
		// the cell meeting the condition shows its fill and font colour (its 5000.0% in a column wide enough), the one that doesn't its own
		book.setNumber(1, 0, 5);
		book.setColWidth(0, 4000);
		java.awt.image.BufferedImage img = book.sheetRangeToImage(0, 0, 3, 0);
		int h = img.getHeight() / 4;
		assertEquals("ffff00 ffffff", String.format("%06x %06x", img.getRGB(4, 2 * h + h / 2) & 0xFFFFFF, img.getRGB(4, h + h / 2) & 0xFFFFFF));
		boolean red = false; // its text in the condition's colour
		for (int x = 0; x < img.getWidth(); x++)
			red |= (img.getRGB(x, 2 * h + h / 2) & 0xFFFFFF) == 0xFF0000;
		assertTrue(red);
		// painted the same once read from XLSB
		int w = img.getWidth(), hh = img.getHeight();
		assertArrayEquals(img.getRGB(0, 0, w, hh, null, 0, w), RoundTrip.xlsb(book).sheetRangeToImage(0, 0, 3, 0).getRGB(0, 0, w, hh, null, 0, w));

		for (WorkBook b : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xml(book), RoundTrip.xlsb(book) }) {
			b.setSelection(0, 0, 4, 0);
			ConditionFormat[] cfs = b.getConditionalFormats();
			assertEquals(1, cfs.length);
			assertEquals(ConditionFormat.eOperatorGreaterThan, cfs[0].getOperator());
			assertEquals("25", cfs[0].getFormula1(0, 0));
			assertTrue(cfs[0].getRangeStyle().getFontBold());
			assertEquals(RangeStyle.UnderlineSingle, cfs[0].getRangeStyle().getFontUnderline());
			assertTrue(cfs[0].getRangeStyle().getFontStrikeout());
			assertEquals(0xFFFF00, cfs[0].getRangeStyle().getPatternFG());
			assertEquals("1 0", cfs[0].getRangeStyle().getBottomBorder() + " " + cfs[0].getRangeStyle().getLeftBorder());
			b.setSelection(5, 0, 8, 0);
			cfs = b.getConditionalFormats();
			assertEquals("B8>A8 2, 7 1", cfs[0].getFormula1(7, 0) + " " + cfs[0].getType() + ", " + cfs[1].getFormula1(7, 0) + " " + cfs[1].getType());
			DataValidation v = b.getValidation(4, 1);
			assertEquals(DataValidation.eInteger, v.getType());
			assertEquals("1", v.getFormula1());
			assertEquals("10", v.getFormula2());
			assertEquals("1 to 10", v.getErrorBoxText());
			// a cell outside the rule's takes any value
			assertEquals(DataValidation.eAny, b.getValidation(4, 2).getType());
			assertEquals("ISNUMBER(A1)", b.getValidation(1, 3).getFormula1());
		}
		assertFalse(RoundTrip.xlsx(book).getValidation(1, 3).isAllowBlank());
		assertFalse(RoundTrip.xlsb(book).getValidation(1, 3).isAllowBlank());
		for (WorkBook b : new WorkBook[] { RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xlsb(book) }) {
			b.setSelection(0, 0, 4, 0);
			assertEquals("0.0%", b.getConditionalFormats()[0].getRangeStyle().getCustomFormat());
		}
	}

	@Test
	void aConditionFillsTheEmptyCellsThatMeetIt() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 1, "yes");
		book.setText(1, 1, "no");
		book.setSelection(0, 0, 1, 1);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeFormula);
		cf.setFormula1("$B1=\"yes\"", 0, 0);
		RangeStyle s = cf.getRangeStyle();
		s.setPattern(RangeStyle.PatternSolid);
		s.setPatternFG(0x00FF00);
		cf.setRangeStyle(s);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		java.awt.image.BufferedImage img = book.sheetRangeToImage(0, 0, 1, 0);
		int h = img.getHeight() / 2;
		assertEquals("00ff00 ffffff", String.format("%06x %06x", img.getRGB(4, h / 2) & 0xFFFFFF, img.getRGB(4, h + h / 2) & 0xFFFFFF));
	}

	@Test
	void aNumberMeetingAConditionIsShownInItsNumberFormat() throws Exception {
		WorkBook book = new WorkBook();
		book.setColWidth(0, 4000);
		book.setNumber(0, 0, 50);
		book.setNumber(1, 0, 50);
		RangeStyle percent = book.getRangeStyle(1, 0, 1, 0);
		percent.setCustomFormat("0.0%");
		book.setRangeStyle(percent, 1, 0, 1, 0);
		book.setSelection(0, 0, 0, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeCell);
		cf.setOperator(ConditionFormat.eOperatorGreaterThan);
		cf.setFormula1("25", 0, 0);
		cf.setRangeStyle(percent);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		// A1 looks as A2, which has the format of its own
		java.awt.image.BufferedImage a1 = book.sheetRangeToImage(0, 0, 0, 0), a2 = book.sheetRangeToImage(1, 0, 1, 0);
		int w = a1.getWidth(), h = a1.getHeight();
		assertArrayEquals(a2.getRGB(0, 0, w, h, null, 0, w), a1.getRGB(0, 0, w, h, null, 0, w));
	}

	@Test
	void styleTakenFromTheCellsGivesAConditionItsFillAndBordersAsItIsOrCopied() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle s = book.getRangeStyle(5, 5, 5, 5);
		s.setPattern(RangeStyle.PatternSolid);
		s.setPatternFG(0x00FF00);
		s.setBottomBorder(RangeStyle.BorderThick);
		book.setSelection(0, 0, 0, 0);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setType(ConditionFormat.eTypeCell);
		cf.setOperator(ConditionFormat.eOperatorGreaterThan);
		cf.setFormula1("15", 0, 0);
		cf.setRangeStyle(s);
		book.setConditionalFormats(new ConditionFormat[] { cf });
		RangeStyle kept = book.getConditionalFormats()[0].getRangeStyle();
		assertEquals("1 ff00 5", kept.getPattern() + " " + Integer.toHexString(kept.getPatternFG()) + " " + kept.getBottomBorder());
		// copied from the cells into a condition's style
		book.setRangeStyle(s, 0, 1, 0, 1);
		RangeStyle copied = book.CreateConditionFormat().getRangeStyle();
		copied.copy(book.getRangeStyle(0, 1, 0, 1));
		assertEquals("1 ff00 5", copied.getPattern() + " " + Integer.toHexString(copied.getPatternFG()) + " " + copied.getBottomBorder());
	}

	/** A style copied from cells of different underlines (so of none) sets none on the cells it is set on. */
	@Test
	void aStyleCopiedFromCellsOfDifferentUnderlinesLeavesTheUnderlineOfTheCellsItIsSetOn() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle doubled = book.getRangeStyle(0, 0, 0, 0);
		doubled.setFontUnderline(RangeStyle.UnderlineDouble);
		book.setRangeStyle(doubled, 0, 0, 0, 0);
		RangeStyle single = book.getRangeStyle(0, 3, 0, 3);
		single.setFontUnderline(RangeStyle.UnderlineSingle);
		book.setRangeStyle(single, 0, 3, 0, 3);
		RangeStyle copied = book.getRangeStyle(0, 2, 0, 2);
		copied.copy(book.getRangeStyle(0, 0, 0, 1));
		book.setRangeStyle(copied, 0, 3, 0, 3);
		assertEquals(RangeStyle.UnderlineSingle, book.getRangeStyle(0, 3, 0, 3).getFontUnderline());
	}

	@Test
	void listValidationTakesOnlyItsItems() throws Exception {
		WorkBook book = new WorkBook();
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eUser);
		dv.setFormula1("\"red,green\"");
		book.setDataValidationForCell(0, 0, dv);
		book.setEntry(0, 0, "green");
		assertEquals("green", book.getText(0, 0));
		assertThrows(Exception.class, () -> book.setEntry(0, 0, "blue"));
		assertEquals("green", book.getText(0, 0));
		// XLS keeps the items split by NUL, as the spreadsheet reads them, and gives them back split by commas
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		book.write(xls);
		assertTrue(xls.toString("ISO-8859-1").contains("r\0e\0d\0\0\0g\0r\0e\0e\0n\0"));
		assertEquals("\"red,green\"", RoundTrip.xls(book).getValidation(0, 0).getFormula1());
		// a number entered is an item of a list of numbers
		dv.setFormula1("\"1,2,3\"");
		book.setDataValidationForCell(1, 0, dv);
		book.setEntry(1, 0, "2");
		assertEquals(2, book.getNumber(1, 0), 0);
		assertThrows(Exception.class, () -> book.setEntry(1, 0, "4"));
		// and so once read from XLSB
		WorkBook read = RoundTrip.xlsb(book);
		read.setEntry(1, 0, "3");
		assertEquals(3, read.getNumber(1, 0), 0);
		assertThrows(Exception.class, () -> read.setEntry(1, 0, "4"));
	}

	@Test
	void colorScaleGoesToXlsxWithItsPointsAndColors() throws Exception {
		WorkBook book = new WorkBook();
		book.setSelection(0, 2, 4, 2);
		ConditionFormat cf = book.CreateConditionFormat();
		cf.setColorScale(2, new java.awt.Color[] { java.awt.Color.WHITE, java.awt.Color.RED });
		book.setConditionalFormats(new ConditionFormat[] { cf });
		String scale = "<colorScale><cfvo type=\"min\"/><cfvo type=\"max\"/><color rgb=\"FFFFFFFF\"/><color rgb=\"FFFF0000\"/></colorScale>";
		for (WorkBook b : new WorkBook[] { book, RoundTrip.xlsx(book) }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			b.writeXLSX(out);
			assertTrue(RoundTrip.part(out.toByteArray(), "xl/worksheets/sheet1.xml").contains(scale));
		}
		// SpreadsheetML has none: no condition comes back in its place
		WorkBook xml = RoundTrip.xml(book);
		xml.setSelection(0, 2, 4, 2);
		assertEquals(0, xml.getConditionalFormats().length);
	}

	@Test
	void validationFormulaReadsItsReferencesFromTheRulesFirstCell() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 21, 100);
		book.setSelection(0, 7, 4, 7);
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eFormula);
		dv.setFormula1("H1<$V$1");
		book.setDataValidation(dv);
		book.setEntry(1, 7, "50");
		assertThrows(Exception.class, () -> book.setEntry(2, 7, "150"));
		assertEquals("H1<$V$1", book.getValidation(3, 7).getFormula1());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/worksheets/sheet1.xml").contains("<formula1>H1&lt;$V$1</formula1>"));
		WorkBook read = RoundTrip.xls(book);
		assertEquals("H1<$V$1", read.getValidation(3, 7).getFormula1());
		assertThrows(Exception.class, () -> read.setEntry(4, 7, "150"));
	}

	@Test
	void protectionGuardsLockedCellsAndTheBookAndIsKeptInXls() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		assertTrue(book.getRangeStyle(0, 0, 0, 0).isLocked());
		RangeStyle open = book.getRangeStyle(1, 0, 1, 0);
		open.setLocked(false);
		book.setRangeStyle(open, 1, 0, 1, 0);
		book.setFormula(2, 0, "A2*2");
		book.setFormula(3, 0, "A2*3");
		RangeStyle hidden = book.getRangeStyle(3, 0, 3, 0);
		hidden.setHidden(true);
		book.setRangeStyle(hidden, 3, 0, 3, 0);
		book.setSheetProtected(0, true, "pw");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");

		for (WorkBook b : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsx(book) }) {
			assertTrue(b.isSheetProtected(0));
			assertFalse(b.isSheetProtected(1));
			assertTrue(b.getRangeStyle(0, 0, 0, 0).isLocked());
			assertFalse(b.getRangeStyle(1, 0, 1, 0).isLocked());
			assertThrows(Exception.class, () -> b.setEntry(0, 0, "1"));
			b.setEntry(1, 0, "2");
			assertEquals(2, b.getNumber(1, 0), 0);
			// the formula of a locked cell shows; the protected sheet hides that of a cell whose formula is hidden
			assertEquals(4, b.getNumber(2, 0), 0);
			assertEquals("=A2*2", b.getFormula(0, 2, 0));
			assertEquals("", b.getFormula(0, 3, 0));
			assertThrows(Exception.class, () -> b.insertSheets(0, 1));
			assertThrows(Exception.class, () -> b.setSheetProtected(0, false, "wrong"));
			assertThrows(Exception.class, () -> b.setBookProtection(false, 0, "wrong"));
		}
		book.setBookProtection(false, 0, "bp");
		book.deleteSheets(1, 1);
		assertEquals(1, book.getNumSheets());
		book.setSheetProtected(0, false, "pw");
		book.setEntry(0, 0, "1");
		assertEquals(1, book.getNumber(0, 0), 0);
	}

	/** A fill down or right over locked cells of a protected sheet is refused with an error, as an entry is. */
	@Test
	void aFillOverLockedCellsOfAProtectedSheetIsRefused() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "a");
		book.setSheetProtected(0, true, "pw");
		book.setSelection(0, 0, 2, 0);
		assertThrows(Exception.class, () -> book.editCopyDown());
		book.setSelection(0, 0, 0, 2);
		assertThrows(Exception.class, () -> book.editCopyRight());
		assertEquals("|", book.getText(1, 0) + "|" + book.getText(0, 1));
	}

	/** Protection of the book asked for with a flag it does not know is refused and leaves the book unprotected. */
	@Test
	void bookProtectionRefusedForAFlagItDoesNotKnowLeavesTheBookOpen() throws Exception {
		WorkBook book = new WorkBook();
		assertThrows(Exception.class, () -> book.setBookProtection(true, 1, "bp"));
		book.insertSheets(0, 1);
		assertEquals(2, book.getNumSheets());
	}

	@Test
	void protectionAllowingOnlyUnlockedCellsKeepsTheSelectionOffLockedOnesInTheFiles() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle open = book.getRangeStyle(1, 0, 1, 0);
		open.setLocked(false);
		book.setRangeStyle(open, 1, 0, 1, 0);
		book.setSheetProtected(0, WorkBook.sheetProtectionAllowSelectUnlocked, "pw");
		book.setBookProtection(true, WorkBook.bookProtectStructure, "bp");
		// SpreadsheetML keeps the protections without their passwords, as the spreadsheet does
		for (WorkBook b : new WorkBook[] { book, RoundTrip.xls(book), RoundTrip.xlsx(book), RoundTrip.xml(book) }) {
			assertThrows(Exception.class, () -> b.setEntry(0, 0, "1"));
			assertThrows(Exception.class, () -> b.insertSheets(0, 1));
			b.setSelection(1, 0, 1, 0);
			b.setSelection(0, 0, 0, 0);
			assertEquals("A2", b.getSelection().toString());
		}
	}

	@Test
	void theBookLockHoldsOtherThreadsBack() throws Exception {
		WorkBook book = new WorkBook();
		book.getLock();
		Thread writer = new Thread(() -> {
			try {
				book.setNumber(0, 0, 7);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		writer.join(300);
		assertTrue(writer.isAlive());
		book.releaseLock();
		writer.join(5000);
		assertFalse(writer.isAlive());
		assertEquals(7, book.getNumber(0, 0), 0);
	}
	@Test
	void tableNamesItsColumnsCalculatesAndTotalsThem() throws Exception {
		WorkBook book = new WorkBook();
		String[] header = { "Name", "Qty", "Price" };
		for (int c = 0; c < 3; c++)
			book.setText(0, c, header[c]);
		double[][] rows = { { 3, 1.5 }, { 5, 2 }, { 7, 4 } };
		for (int r = 0; r < 3; r++) {
			book.setText(r + 1, 0, "item" + r);
			book.setNumber(r + 1, 1, rows[r][0]);
			book.setNumber(r + 1, 2, rows[r][1]);
		}
		Table table = book.addTable("Sales", 0, 0, 3, 2, TableBuiltInStyles.TableStyleMedium9);
		assertEquals("Sales", book.getTable(2, 1).getName());
		assertNull(book.getTable(9, 9));
		assertEquals("Price", table.getColumns().get(2).getName());

		table.addCalculatedColumn("Total", "[Qty]*[Price]");
		assertEquals("Total", book.getText(0, 3));
		assertEquals(28, book.getNumber(3, 3), 0);
		book.setFormula(6, 0, "SUM(Sales[Qty])");
		assertEquals(15, book.getNumber(6, 0), 0);

		table.setTotalRow(true, "Sum");
		assertEquals("Sum", book.getText(4, 0));
		table.setColumnTotalsFunc("Qty", 6); // the sum, as SUBTOTAL(109, ...)
		assertEquals(15, book.getNumber(4, 1), 0);
		// taken off and put back, the row keeps its functions
		table.setTotalRow(false, null);
		table.setTotalRow(true, "Sum");
		assertEquals("=SUBTOTAL(109,Sheet1!$B$2:$B$4)", book.getFormula(4, 1));
		// a column calculated then fills the data rows, not the total row
		table.addCalculatedColumn("Twice", "[Qty]*2");
		assertEquals("14|", book.getText(3, 4) + "|" + book.getText(4, 4));
		book.setRowHidden(2, true);
		book.recalc();
		assertEquals(10, book.getNumber(4, 1), 0);

		// through XLSB: its range, built-in style and total row, and its name in formulas
		WorkBook binary = RoundTrip.xlsb(book);
		assertEquals("TableStyleMedium9 1", binary.getTable(4, 3).getTableBuiltInStyles() + " " + binary.getTable(4, 3).getTotalRowCount());
		binary.setFormula(7, 0, "SUM(Sales[Price])");
		assertEquals(7.5, binary.getNumber(7, 0), 0);
		// with the function of its column's total, which a file written next keeps
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		binary.writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/tables/table1.xml").contains("name=\"Qty\" totalsRowFunction=\"sum\""));

		HashMap<TableStyleElement, RangeStyle> parts = new HashMap<TableStyleElement, RangeStyle>();
		RangeStyle header1 = book.getRangeStyle(0, 0, 0, 0);
		header1.setFontBold(true);
		parts.put(TableStyleElement.headerRow, header1);
		book.CreateTableStyle("Mine", parts);
		assertFalse(table.setTableCustomStyle("Unknown"));
		assertEquals(TableBuiltInStyles.TableStyleMedium9, table.getTableBuiltInStyles());
		assertTrue(table.setTableCustomStyle("Mine"));
		assertNull(table.getTableBuiltInStyles());

		// the structured references are written as the cells they name
		WorkBook read = RoundTrip.xls(book);
		assertEquals(15, read.getNumber(6, 0), 0);
		assertEquals(10, read.getNumber(4, 1), 0);

		read = RoundTrip.xlsx(book);
		Table kept = read.getTable(1, 1);
		assertEquals("Sales", kept.getName());
		assertEquals("Total", kept.getColumns().get(3).getName());
		assertNull(kept.getTableBuiltInStyles());
		assertTrue(kept.setTableCustomStyle("Mine"));
		read.recalc();
		assertEquals(10, read.getNumber(4, 1), 0);
		assertEquals(28, read.getNumber(3, 3), 0);
		// and through XLSB, with its name and display name, its columns and its custom style
		table.setDisplayName("Sales view");
		Table inXlsb = RoundTrip.xlsb(book).getTable(1, 1);
		assertEquals("Sales/Sales view Total null", inXlsb.getName() + "/" + inXlsb.getDisplayName() + " " + inXlsb.getColumns().get(3).getName() + " " + inXlsb.getTableBuiltInStyles());
		assertTrue(inXlsb.setTableCustomStyle("Mine"));
		// a total row marked shown, as another writer marks it, is one to take off
		out = new java.io.ByteArrayOutputStream();
		book.writeXLSX(out);
		WorkBook shown = new WorkBook();
		shown.readXLSX(new java.io.ByteArrayInputStream(RoundTrip.replaced(out.toByteArray(), "xl/tables/table1.xml", "totalsRowCount=\"1\"",
				"totalsRowCount=\"1\" totalsRowShown=\"1\"")));
		shown.getTable(1, 1).setTotalRow(false, null);
		assertEquals("", shown.getText(4, 1));

		// a blank or repeated header is named as the spreadsheet names it, in its cell too
		book.setText(10, 0, "Item");
		book.setText(10, 2, "item");
		Table named = book.addTable("Named", 10, 0, 12, 2, TableBuiltInStyles.TableStyleLight1);
		assertEquals("Item Column2 item2 Column2", named.getColumns().get(0).getName() + " " + named.getColumns().get(1).getName() + " "
				+ named.getColumns().get(2).getName() + " " + book.getText(10, 1));
		// TableStyleMedium28 goes through XLSX too (it was written with no name, which the reader refused)
		named.setTableBuiltInStyles(TableBuiltInStyles.TableStyleMedium28);
		assertEquals(TableBuiltInStyles.TableStyleMedium28, RoundTrip.xlsx(book).getTable(11, 0).getTableBuiltInStyles());
	}

	/** A table read from XLSX and given a calculated column is written with its filter over the new column; the book's first table is table 1. */
	@Test
	void aTableReadFromXlsxIsWrittenWithItsFilterOverItsNewColumn() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Qty");
		book.setNumber(1, 0, 3);
		book.setNumber(2, 0, 5);
		book.addTable("Sales", 0, 0, 2, 0, TableBuiltInStyles.TableStyleMedium9);
		WorkBook read = RoundTrip.xlsx(book);
		read.getTable(1, 0).addCalculatedColumn("Twice", "[Qty]*2");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		read.writeXLSX(out);
		String part = RoundTrip.part(out.toByteArray(), "xl/tables/table1.xml");
		assertTrue(part.contains("main\" id=\"1\" ") && part.contains(" ref=\"A1:B3\" ") && part.contains("<autoFilter ref=\"A1:B3\""), part);
	}

	/** A table goes with its cells when rows are inserted above it, also one read from a file. */
	@Test
	void tableGoesWithItsCellsWhenRowsAreInsertedAboveIt() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Qty");
		book.setNumber(1, 0, 4);
		book.addTable("Sales", 0, 0, 1, 0, TableBuiltInStyles.TableStyleMedium9);
		book.insertRange(0, 0, 1, 0, WorkBook.ShiftRows);
		assertNull(book.getTable(0, 0));
		WorkBook read = RoundTrip.xlsx(book);
		assertEquals("Sales", read.getTable(3, 0).getName());
		read.insertRange(0, 0, 0, 0, WorkBook.ShiftRows);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		read.writeXLSX(out);
		assertTrue(RoundTrip.part(out.toByteArray(), "xl/tables/table1.xml").contains("ref=\"A4:A5\""));
		// a column inserted inside a table doesn't widen its range past its columns
		book.setText(6, 0, "Item");
		book.setText(6, 1, "Price");
		Table wide = book.addTable("Wide", 6, 0, 7, 1, TableBuiltInStyles.TableStyleMedium9);
		book.insertRange(0, 1, 0, 1, WorkBook.ShiftColumns);
		assertEquals(wide, book.getTable(7, 1));
		assertNull(book.getTable(7, 2));
	}

	/** A format state loaded from a format record takes its indents (no job of WorkBook makes one: direct). */
	@Test
	void aFormatStateTakesTheIndentsOfItsRecord() throws Exception {
		com.selnotia.sheet.SheetEngine engine = com.selnotia.sheet.SheetEngine.Factory.create();
		engine.initialize();
		com.selnotia.biff.FormatState state = new com.selnotia.biff.FormatState(engine.getSheetModel());
		com.selnotia.biff.XfRecord rec = new com.selnotia.biff.XfRecord(state.getSheet());
		rec.getAlignment().set(com.selnotia.biff.AlignmentKeys.WRAP_TEXT, true);
		rec.getAlignment().setLeftIndent((short) 3);
		state.fromRecord(rec);
		assertEquals(3, state.getLeftIndent());
	}
}
