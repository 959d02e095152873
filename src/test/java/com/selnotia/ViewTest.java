package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.selnotia.draw.Rect;

/**
 * Jobs 31 (a range as an image) and 33 (the Swing view: a book shown in a window, cells selected
 * and edited in place, scrolling, switching sheets, the drop-downs of combo boxes). They paint and open windows: run under a
 * display (Xvfb).
 */
class ViewTest {

	/** How many pixels of the image within x0, y0, x1, y1 are of the colour rgb (black: any dark grey of smoothed text). */
	private static int count(BufferedImage img, int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int y = Math.max(0, y0); y < Math.min(y1, img.getHeight()); y++)
			for (int x = Math.max(0, x0); x < Math.min(x1, img.getWidth()); x++) {
				Color c = new Color(img.getRGB(x, y));
				if (rgb == 0 ? c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100 : (c.getRGB() & 0xFFFFFF) == rgb)
					n++;
			}
		return n;
	}

	// ---- job 31: a range as an image

	@Test
	void rangeImageHoldsTheCellsTextAndColours() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "WWWW");
		book.setNumber(1, 1, 7);
		RangeStyle red = book.getRangeStyle(0, 0, 0, 0);
		red.setFontColor(0xFF0000);
		red.setFontBold(true); // strokes wide enough for whole pixels of the colour, the edges smoothed
		book.setRangeStyle(red, 0, 0, 0, 0);
		RangeStyle blue = book.getRangeStyle(1, 1, 1, 1);
		blue.setPattern(RangeStyle.PatternSolid);
		blue.setPatternFG(0x0000FF);
		book.setRangeStyle(blue, 1, 1, 1, 1);
		BufferedImage img = book.sheetRangeToImage(0, 0, 2, 2);
		int w = img.getWidth() / 3, h = img.getHeight() / 3;
		assertTrue(count(img, 0, 0, w, h, 0xFF0000) > 10, "A1's text in red");
		assertTrue(count(img, w + 2, h + 2, 2 * w - 2, 2 * h - 2, 0x0000FF) > w * h / 2, "B2 filled blue");
		assertTrue(count(img, w + 2, h + 2, 2 * w - 2, 2 * h - 2, 0x000000) > 5, "B2's number in black");
		assertEquals(0, count(img, 0, 2 * h + 1, img.getWidth(), img.getHeight(), 0x000000), "row 3 empty");
	}

	/** The image is the range's cells: sized by their columns and rows, from the range's first cell, a page header aside. */
	@Test
	void rangeImageIsTheRangeAlone() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(2, 2, "XX");
		book.setPrintHeader("&CPage");
		BufferedImage narrow = book.sheetRangeToImage(2, 2, 2, 2);
		book.setColWidth(2, book.getColWidth(2) * 3);
		BufferedImage wide = book.sheetRangeToImage(2, 2, 3, 2);
		assertEquals(narrow.getWidth() * 3, wide.getWidth(), 3);
		assertEquals(narrow.getHeight() * 2, wide.getHeight());
		assertTrue(count(narrow, 0, 0, narrow.getWidth(), narrow.getHeight(), 0x000000) > 5, "C3's text at the image's top left");
	}

	/** The image is of the active sheet after sheets are inserted, copied or deleted (not of the tab the book's window last picked). */
	@Test
	void rangeImageIsOfTheActiveSheetAfterSheetsChange() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(3);
		book.setText(1, 0, 0, "XX");
		book.setSheet(2);
		book.insertSheets(0, 1); // the active sheet, empty, is now the fourth, "XX" the third
		BufferedImage img = book.sheetRangeToImage(0, 0, 0, 0);
		assertEquals(0, count(img, 0, 0, img.getWidth(), img.getHeight(), 0x000000), "inserted before");
		book.setSheet(2);
		book.copySheet(0); // the copy of "XX", active, is the first
		img = book.sheetRangeToImage(0, 0, 0, 0);
		assertTrue(count(img, 0, 0, img.getWidth(), img.getHeight(), 0x000000) > 5, "copied");
		book.setSheet(4);
		book.deleteSheets(4, 1); // the active sheet is the fourth, "XX"
		img = book.sheetRangeToImage(0, 0, 0, 0);
		assertTrue(count(img, 0, 0, img.getWidth(), img.getHeight(), 0x000000) > 5, "deleted");
	}

	/** A merged range is one cell: A1:C1's text centred across it, no grid line within it. */
	@Test
	void rangeImageShowsAMergedRangeAsOneCell() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "WW");
		RangeStyle merge = book.getRangeStyle(0, 0, 0, 2);
		merge.setMergeCells(true);
		merge.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
		book.setRangeStyle(merge, 0, 0, 0, 2);
		BufferedImage img = book.sheetRangeToImage(0, 0, 1, 2);
		int w = img.getWidth() / 3, h = img.getHeight() / 2;
		assertTrue(count(img, w + 2, 0, 2 * w - 2, h - 2, 0x000000) > 10, "the text over B1");
		assertEquals(0xFFFFFF, img.getRGB(w - 1, h / 2) & 0xFFFFFF, "no line between A1 and B1");
		assertNotEquals(0xFFFFFF, img.getRGB(w - 1, h + h / 2) & 0xFFFFFF, "the line between A2 and B2");
	}

	/** The image holds the drawings over its cells: a blue rectangle from B2 to the top left of D5 fills B2:C4, not A1. */
	@Test
	void rangeImageHoldsTheShapesOverItsCells() throws Exception {
		WorkBook book = new WorkBook();
		AutoShape box = book.addAutoShape(1, 1, 3, 4, AutoShape.Rectangle);
		ShapeFormat format = box.getFormat();
		format.setFill(0x0000FF);
		box.setFormat();
		BufferedImage img = book.sheetRangeToImage(0, 0, 3, 2);
		int w = img.getWidth() / 3, h = img.getHeight() / 4;
		assertTrue(count(img, w + 2, h + 2, img.getWidth() - 2, img.getHeight() - 2, 0x0000FF) > 2 * w * 3 * h * 8 / 10, "B2:C4 blue");
		assertEquals(0, count(img, 0, 0, w - 1, h - 1, 0x0000FF), "A1 left out");
	}

	// ---- job 33: the Swing view

	private static JFrame show(BookView view) throws Exception {
		JFrame[] frame = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			frame[0] = new JFrame("ViewTest");
			frame[0].add(view);
			frame[0].setSize(500, 300);
			frame[0].setVisible(true);
			view.requestFocusInWindow();
		});
		for (int i = 0; i < 50 && !(view.isShowing() && view.getWidth() > 0); i++)
			settle();
		settle();
		return frame[0];
	}

	/** Lets the events queued so far (focus, layout, repaints) run. */
	private static void settle() throws Exception {
		Thread.sleep(150);
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	/** What the screen shows of the view (java.awt.Robot), as the user sees it. */
	private static BufferedImage screen(BookView view) throws Exception {
		settle();
		return new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(view.getLocationOnScreen(), view.getSize()));
	}

	/** The pop-up menu shown in the window, or null. */
	private static JPopupMenu popup(JFrame frame) {
		java.util.ArrayDeque<Component> todo = new java.util.ArrayDeque<Component>();
		todo.add(frame.getLayeredPane());
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w != frame && w.isShowing())
				todo.add(w);
		while (!todo.isEmpty()) {
			Component c = todo.poll();
			if (c instanceof JPopupMenu && c.isShowing())
				return (JPopupMenu) c;
			if (c instanceof java.awt.Container)
				todo.addAll(java.util.Arrays.asList(((java.awt.Container) c).getComponents()));
		}
		return null;
	}

	private static BufferedImage paint(JFrame frame) throws Exception {
		BufferedImage img = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> frame.getContentPane().paint(img.getGraphics()));
		return img;
	}

	/** The cell's rectangle in the view. */
	private static Rect cell(BookView view, int row, int col) {
		Rect r = new Rect();
		view.getView().getCellRect(row, col, row, col, r);
		return r;
	}

	/** A press and release of the left button in the middle of the cell. */
	private static void click(BookView view, int row, int col) throws Exception {
		Rect r = cell(view, row, col);
		clickAt(view, (r.left + r.right) / 2, (r.top + r.bottom) / 2);
	}

	private static void clickAt(BookView view, int x, int y) throws Exception {
		clickAt(view, x, y, 0);
	}

	/** A click with the modifier keys given held down. */
	private static void clickAt(BookView view, int x, int y, int modifiers) throws Exception {
		long t = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK | modifiers, x, y, 1, false,
					MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
		});
		settle();
	}

	private static void doubleClick(BookView view, int row, int col) throws Exception {
		Rect r = cell(view, row, col);
		long t = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			for (int n = 1; n <= 2; n++) {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, r.left + 5, r.top + 5, n,
						false, MouseEvent.BUTTON1));
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, 0, r.left + 5, r.top + 5, n, false, MouseEvent.BUTTON1));
			}
		});
		settle();
	}

	/** Keys go where the user's would: to the editor over the cell while it is open, else to the view. */
	private static Component target(BookView view) {
		for (Component c : view.getComponents())
			if (c instanceof JTextField && c.isShowing())
				return c;
		return view;
	}

	private static void key(BookView view, int code, char ch, int modifiers) throws Exception {
		long t = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			Component c = target(view);
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, modifiers, code, ch));
			if (ch != KeyEvent.CHAR_UNDEFINED)
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, t, modifiers, KeyEvent.VK_UNDEFINED, ch));
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, modifiers, code, ch));
		});
		settle();
	}

	private static void type(BookView view, String text) throws Exception {
		for (char ch : text.toCharArray())
			key(view, KeyEvent.getExtendedKeyCodeForChar(ch), ch, 0);
	}

	@Test
	void panelShowsTheBookAndEditsItsCells() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "Hello");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect a1 = cell(view, 0, 0);
			assertTrue(count(paint(frame), a1.left, a1.top, a1.right, a1.bottom, 0x000000) > 5, "A1's text shown");
			click(view, 1, 1);
			type(view, "42");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals(42, book.getNumber(1, 1));
			assertEquals("Hello", book.getText(0, 0));
			assertEquals(0, view.getComponentCount(), "the editor over the cell is gone");
			// a double click edits the cell in place, its text kept
			doubleClick(view, 0, 0);
			key(view, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED, 0);
			type(view, "!");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("Hello!", book.getText(0, 0));
			// a date is edited as the text it was typed as, not as its serial number
			book.setEntry(2, 0, "1/15/2024");
			doubleClick(view, 2, 0);
			assertEquals("1/15/2024", ((JTextField) target(view)).getText());
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("1/15/2024", book.getFormattedText(2, 0));
		} finally {
			frame.dispose();
		}
	}

	/** The window draws the book of itself, and a change of the book (a SUM recalculated) reaches the screen, with no repaint asked for. */
	@Test
	void windowDrawsTheBookAndItsChangesOnScreen() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setFormula(1, 0, "SUM(A1:A1)");
		BookView view = book.createView();
		JFrame frame = new JFrame("ViewTest");
		SwingUtilities.invokeAndWait(() -> {
			frame.add(view);
			frame.setBounds(0, 0, 500, 300);
			frame.setVisible(true);
		});
		try {
			for (int i = 0; i < 10; i++)
				settle();
			Rect a2 = cell(view, 1, 0);
			int before = count(screen(view), a2.left, a2.top, a2.right, a2.bottom, 0x000000);
			assertTrue(before > 5, "A2's sum shown");
			book.setNumber(0, 0, 1000);
			book.recalc();
			assertTrue(count(screen(view), a2.left, a2.top, a2.right, a2.bottom, 0x000000) > 2 * before, "the new sum shown");
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Changes that no edit makes reach the screen with no repaint asked for: a selection set by the program, the active
	 * cell moved by Tab with no edit open or set by the program, a column made wider.
	 */
	@Test
	void selectionAndColumnChangesShowOnScreen() throws Exception {
		WorkBook book = new WorkBook();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect c3 = cell(view, 2, 2), d3 = cell(view, 2, 3), a5 = cell(view, 4, 0), a7 = cell(view, 6, 0);
			book.setSelection(2, 2, 2, 2);
			assertNotEquals(0xFFFFFF, screen(view).getRGB((c3.left + c3.right) / 2, (c3.top + c3.bottom) / 2) & 0xFFFFFF, "C3 shown selected");
			key(view, KeyEvent.VK_TAB, '\t', 0);
			assertNotEquals(0xFFFFFF, screen(view).getRGB((d3.left + d3.right) / 2, (d3.top + d3.bottom) / 2) & 0xFFFFFF, "D3 shown active");
			book.setActiveCell(4, 0);
			assertNotEquals(0xFFFFFF, screen(view).getRGB((a5.left + a5.right) / 2, (a5.top + a5.bottom) / 2) & 0xFFFFFF, "A5 shown active");
			// the grid line right of A goes with the column's edge
			book.setColWidth(0, book.getColWidth(0) * 3);
			assertEquals(0xFFFFFF, screen(view).getRGB(a7.right - 1, (a7.top + a7.bottom) / 2) & 0xFFFFFF, "no line where A ended");
		} finally {
			frame.dispose();
		}
	}

	/** A row grows on screen to a larger font set while the window shows it, its height not read first; a height the program set stays. */
	@Test
	void rowsGrowToTheirTextOnScreen() throws Exception {
		WorkBook book = new WorkBook();
		book.setRowHeight(2, 300);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect a1 = cell(view, 0, 0), a3 = cell(view, 2, 0);
			book.setText(0, 0, "Big");
			book.setText(2, 0, "Big");
			RangeStyle large = book.getRangeStyle(0, 0, 2, 0);
			large.setFontSize(20);
			book.setRangeStyle(large, 0, 0, 2, 0);
			// the text's lower part shows below where row 1 ended, not cut off there
			assertTrue(count(screen(view), a1.left, a1.bottom + 2, a1.right, 2 * a1.bottom - a1.top, 0x000000) > 20, "row 1 grown to its text");
			Rect grown = cell(view, 0, 0), kept = cell(view, 2, 0);
			assertTrue(grown.bottom - grown.top > 3 * (a1.bottom - a1.top) / 2, "row 1's height");
			assertEquals(a3.bottom - a3.top, kept.bottom - kept.top, "row 3 keeps the height set");
		} finally {
			frame.dispose();
		}
	}

	/**
	 * A press in the headers selects whole columns or rows (with Ctrl, adds them; with Shift, extends the selection over
	 * them); dragging the edge of a row's or column's header sizes it.
	 */
	@Test
	void headersSelectAndSizeRowsAndColumns() throws Exception {
		WorkBook book = new WorkBook();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect a1 = cell(view, 0, 0), b3 = cell(view, 2, 1);
			clickAt(view, (b3.left + b3.right) / 2, a1.top / 2);
			assertEquals("B:B", book.getSelection().toString());
			clickAt(view, a1.left / 2, (b3.top + b3.bottom) / 2);
			assertEquals("3:3", book.getSelection().toString());
			// with Ctrl a header adds its whole column to the selection
			Rect d1 = cell(view, 0, 3);
			clickAt(view, (d1.left + d1.right) / 2, a1.top / 2, InputEvent.CTRL_DOWN_MASK);
			com.selnotia.sheet.CellArea added = view.getView().getSelection().getArea(1);
			assertEquals("D:D", new RangeArea(-1, added.getRow1(), added.getCol1(), added.getRow2(), added.getCol2()).toString());
			// with Shift it extends the selection from the active cell over the whole columns
			click(view, 2, 1);
			clickAt(view, (d1.left + d1.right) / 2, a1.top / 2, InputEvent.SHIFT_DOWN_MASK);
			assertEquals("B:D", book.getSelection().toString());
			int height = book.getRowHeight(0);
			drag(view, a1.left / 2, a1.bottom - 1, a1.left / 2, a1.bottom + 19);
			assertTrue(book.getRowHeight(0) > height * 2, "row 1 higher");
			// the edge of a column's header sizes that column, and the columns with it only when they are selected whole
			book.setSelection(1, 1, 1, 3);
			Rect c1 = cell(view, 0, 2);
			int width = book.getColWidth(2);
			drag(view, c1.right - 1, a1.top / 2, c1.right + 29, a1.top / 2);
			assertTrue(book.getColWidth(2) > width, "C wider");
			assertEquals(width, book.getColWidth(1));
		} finally {
			frame.dispose();
		}
	}

	private static void drag(BookView view, int x0, int y0, int x1, int y1) throws Exception {
		long t = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, x0, y0, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, x1, y1, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, 0, x1, y1, 1, false, MouseEvent.BUTTON1));
		});
		settle();
	}

	/** The drop-down of a combo box (a form control) on the sheet lists the items of its range; the one picked goes to its linked cell. */
	@Test
	void comboBoxDropDownListsItsItems() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "red");
		book.setText(1, 0, "green");
		book.setText(2, 0, "blue");
		FormControlShape combo = book.addFormControl(2, 1, 4, 2, FormControlShape.CombBox);
		combo.setCellRange("A1:A3");
		combo.setCellLink("C1");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect d2 = cell(view, 1, 3);
			clickAt(view, d2.right - 3, (d2.top + d2.bottom) / 2);
			JPopupMenu menu = popup(frame);
			StringBuilder items = new StringBuilder();
			for (Component item : menu.getComponents())
				items.append(((JMenuItem) item).getText()).append(' ');
			assertEquals("red green blue ", items.toString());
			SwingUtilities.invokeAndWait(() -> ((JMenuItem) menu.getComponent(1)).doClick());
			settle();
			// the item's number from 1, in the linked cell and the box
			assertEquals(2, book.getNumber(0, 2));
			assertEquals(2, combo.getCombSelIndex());
			// the box shows the item its linked cell gives: none for 0
			Rect c2 = cell(view, 1, 2);
			int green = count(screen(view), c2.left + 3, c2.top + 3, d2.right - 20, d2.bottom - 3, 0x000000);
			assertTrue(green > 5, "green shown");
			book.setNumber(0, 2, 0);
			assertEquals(0, count(screen(view), c2.left + 3, c2.top + 3, d2.right - 20, d2.bottom - 3, 0x000000), "no item shown");
			// the item in a font of the view's zoom, as the cells' text
			book.setNumber(0, 2, 2);
			book.setViewScale(200);
			Rect c2z = cell(view, 1, 2), d2z = cell(view, 1, 3);
			assertTrue(count(screen(view), c2z.left + 3, c2z.top + 3, d2z.right - 40, d2z.bottom - 3, 0x000000) > 2 * green, "green at 200%");
		} finally {
			frame.dispose();
		}
	}

	/** A combo box scrolled in part out of view shows the rest of it, its drop button still dropping its list. */
	@Test
	void comboBoxScrolledInPartIsShown() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(0, 0, "red");
		FormControlShape combo = book.addFormControl(2, 3, 4, 5, FormControlShape.CombBox);
		combo.setCellRange("A1:A1");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			SwingUtilities.invokeAndWait(() -> view.getView().setTopRow(4));
			Rect c5 = cell(view, 4, 2), d5 = cell(view, 4, 3);
			assertTrue(count(screen(view), c5.left, c5.top, d5.right, d5.bottom, 0x000000) > 20, "its frame and button shown");
			clickAt(view, d5.right - 3, (d5.top + d5.bottom) / 2);
			assertEquals(1, popup(frame).getComponentCount());
		} finally {
			frame.dispose();
		}
	}

	/** A combo box read from XLS lists the items of its range on another sheet, a 3-D reference the file's link table numbers. */
	@Test
	void comboBoxReadFromXlsListsItemsOfAnotherSheet() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText(1, 0, 0, "red");
		book.setText(1, 1, 0, "green");
		book.setSheet(0);
		book.addFormControl(2, 1, 4, 2, FormControlShape.CombBox).setCellRange("Sheet2!A1:A2");
		BookView view = RoundTrip.xls(book).createView();
		JFrame frame = show(view);
		try {
			Rect d2 = cell(view, 1, 3);
			clickAt(view, d2.right - 3, (d2.top + d2.bottom) / 2);
			JPopupMenu menu = popup(frame);
			assertEquals(2, menu.getComponentCount());
			assertEquals("green", ((JMenuItem) menu.getComponent(1)).getText());
		} finally {
			frame.dispose();
		}
	}

	/** An auto shape is painted over the cells it covers: a blue oval from the top left corner of B2 to that of D5. */
	@Test
	void autoShapesArePaintedOverTheirCells() throws Exception {
		WorkBook book = new WorkBook();
		AutoShape oval = book.addAutoShape(1, 1, 3, 4, AutoShape.Oval);
		ShapeFormat format = oval.getFormat();
		format.setFill(0x0000FF);
		oval.setFormat();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect from = cell(view, 1, 1), to = cell(view, 4, 3);
			int w = to.left - from.left, h = to.top - from.top;
			BufferedImage img = paint(frame);
			assertTrue(count(img, from.left + w / 3, from.top + h / 3, to.left - w / 3, to.top - h / 3, 0x0000FF) > w * h / 10, "its middle blue");
			assertEquals(0, count(img, from.left, from.top, from.left + w / 8, from.top + h / 8, 0x0000FF), "the corner of its box left out");
		} finally {
			frame.dispose();
		}
	}

	/** A formula typed is computed; Escape leaves the cell as it was; Delete clears the selected cell's content. */
	@Test
	void editsInTheViewFollowTheKeys() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 3);
		book.setText(2, 0, "keep");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 1, 0);
			type(view, "=A1*2");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals(6, book.getNumber(1, 0));
			click(view, 2, 0);
			type(view, "gone");
			key(view, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals("keep", book.getText(2, 0));
			key(view, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals(WorkBook.TypeEmpty, book.getType(2, 0));
			// Delete clears a date's value and keeps its format
			click(view, 6, 0);
			type(view, "3/15/2024");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			String format = book.getRangeStyle(6, 0, 6, 0).getCustomFormat();
			click(view, 6, 0);
			key(view, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals(WorkBook.TypeEmpty, book.getType(6, 0));
			assertEquals(format, book.getRangeStyle(6, 0, 6, 0).getCustomFormat());
			// Escape leaves an empty cell empty; Backspace takes back the last character typed
			click(view, 3, 0);
			type(view, "new");
			key(view, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals(WorkBook.TypeEmpty, book.getType(3, 0));
			click(view, 4, 0);
			type(view, "abc");
			key(view, KeyEvent.VK_BACK_SPACE, '\b', 0);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("ab", book.getText(4, 0));
			// F2 while a line is edited keeps the edit in the cell (no prompt opens over it)
			click(view, 5, 0);
			type(view, "cd");
			Component field = target(view);
			SwingUtilities.invokeLater(() -> field.dispatchEvent(new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
			settle();
			for (java.awt.Window w : java.awt.Window.getWindows())
				if (w instanceof javax.swing.JDialog && w.isShowing()) {
					w.dispose();
					throw new AssertionError("a prompt opened");
				}
			type(view, "e");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("cde", book.getText(5, 0));
			// Enter on a formula in the first row offers it to the cell below a row down, as from any other row
			click(view, 0, 1);
			type(view, "=A4*2");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("=A5*2", book.getFormula(1, 1));
			// the formula offered to the cell below is left out when the user moves on (an arrow, a click) without taking it
			key(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
			click(view, 5, 3);
			assertEquals(WorkBook.TypeEmpty, book.getType(2, 1));
			assertEquals(WorkBook.TypeEmpty, book.getType(3, 1));
			assertEquals("D6", book.getSelection().toString());
			// typed over, the text is the user's
			type(view, "=A1");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			type(view, "9");
			key(view, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals(9, book.getNumber(6, 3));
		} finally {
			frame.dispose();
		}
	}

	/** A click on another cell while one is typed into stores the text there and selects the cell clicked, as an arrow key does. */
	@Test
	void clickElsewhereStoresTheTextTyped() throws Exception {
		WorkBook book = new WorkBook();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 0, 0);
			type(view, "77");
			click(view, 2, 2);
			assertEquals(77, book.getNumber(0, 0));
			assertEquals("C3", book.getSelection().toString());
			assertEquals(0, view.getComponentCount(), "the editor over A1 is gone");
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Cells picked while a typed formula waits for an operand go into it as references: a click, the arrows (the
	 * second pick replacing the first), a drag of the mouse, a cell of another sheet (after its name, the formula's
	 * sheet shown again); F4 makes the reference absolute. After F2 the arrows move the caret.
	 */
	@Test
	void cellsPickedGoIntoTheFormulaTyped() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setNumber(0, 0, 10);
		book.setNumber(1, 0, 20);
		book.setNumber(1, 0, 0, 5);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 2, 0);
			type(view, "=");
			click(view, 0, 0);
			assertEquals("=A1", ((JTextField) target(view)).getText());
			assertTrue(target(view).isFocusOwner(), "typing goes on in the editor");
			// F4 turns the reference picked to the next of its forms, A1, $A$1, A$1, $A1
			key(view, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED, 0);
			key(view, KeyEvent.VK_F4, KeyEvent.CHAR_UNDEFINED, 0);
			type(view, "+");
			click(view, 1, 0);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("=A$1+A2", book.getFormula(2, 0));
			assertEquals(30, book.getNumber(2, 0));
			click(view, 2, 1);
			type(view, "=");
			key(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
			key(view, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("=A2", book.getFormula(2, 1));
			// a drag by the mouse (java.awt.Robot): the press takes the focus from the editor to the view, as a user's does
			click(view, 3, 0);
			type(view, "=SUM(");
			java.awt.Robot robot = new java.awt.Robot();
			java.awt.Point at = view.getLocationOnScreen();
			Rect a1 = cell(view, 0, 0), a2 = cell(view, 1, 0);
			robot.mouseMove(at.x + a1.left + 5, at.y + a1.top + 5);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			settle();
			robot.mouseMove(at.x + a2.left + 5, at.y + a2.top + 5);
			settle();
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			settle();
			type(view, ")");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("=SUM(A1:A2)", book.getFormula(3, 0));
			click(view, 2, 0);
			key(view, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED, 0);
			key(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
			key(view, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED, 0);
			type(view, "2*");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("=A$1+2*A2", book.getFormula(2, 0));
			click(view, 0, 2);
			type(view, "=");
			key(view, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
			click(view, 0, 0);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("=Sheet2!A1", book.getFormula(0, 0, 2));
			assertEquals(0, view.getView().getActiveSheet().getSheetNumber());
		} finally {
			frame.dispose();
		}
	}

	/** A cell of a pivot table's data area picked for a formula goes into it as a GETPIVOTDATA call of its items. */
	@Test
	void pivotCellPickedGoesIntoTheFormulaAsItsItems() throws Exception {
		WorkBook book = new WorkBook();
		String[] list = { "Day", "Product", "Qty", "2024-01-05", "Pen", "3", "2024-01-06", "Pen", "5", "2024-01-05", "Ink", "7", "2024-01-06", "Ink", "11" };
		for (int i = 0; i < list.length; i++)
			book.setEntry(i / 3, i % 3, list[i]);
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 4, 2, 0, 0, 4);
		pivot.addField("Day", pivot.getArea(BookPivotRange.row));
		pivot.addField("Product", pivot.getArea(BookPivotRange.column));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.getArea(BookPivotRange.data).getField(0).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcSum, "Sum of Qty");
		pivot.refresh();
		assertEquals("=GETPIVOTDATA(\"Sum of Qty\",$E$1,\"Day\",DATE(2024,1,6),\"Product\",\"Pen\")", formulaPicked(book, 3, 6));
		assertEquals(5, book.getNumber(3, 6));
		assertEquals(5, book.getNumber(7, 0));
	}

	/** The formula typed into A8 with the cell of row and col picked for it on a shown view, as Enter stores it. */
	private static String formulaPicked(WorkBook book, int row, int col) throws Exception {
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 7, 0);
			type(view, "=");
			click(view, row, col);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			return book.getFormula(7, 0);
		} finally {
			frame.dispose();
		}
	}

	/** A pivot item of a date with an afternoon time (a fraction of 0.5 or more) goes into GETPIVOTDATA as DATE(...)+TIME(...). */
	@Test
	void pivotCellOfAnAfternoonItemGoesIntoTheFormulaWithItsTime() throws Exception {
		WorkBook book = new WorkBook();
		String[] list = { "Day", "Qty", "2024-01-05 18:00", "3", "2024-01-06 09:00", "5" };
		for (int i = 0; i < list.length; i++)
			book.setEntry(i / 2, i % 2, list[i]);
		BookPivotRange pivot = book.addPivotRange(0, 0, 0, 2, 1, 0, 0, 3);
		pivot.addField("Day", pivot.getArea(BookPivotRange.row));
		pivot.addField("Qty", pivot.getArea(BookPivotRange.data));
		pivot.getArea(BookPivotRange.data).getField(0).setSummarizeFieldCalcType(BookPivotField.SummarizeCalcSum, "Sum of Qty");
		pivot.refresh();
		assertEquals("=GETPIVOTDATA(\"Sum of Qty\",$D$1,\"Day\",DATE(2024,1,5)+TIME(18,0,0))", formulaPicked(book, 1, 4));
		assertEquals(3, book.getNumber(7, 0));
	}

	/** The editor over a cell takes in the cells on its right as the text typed outgrows it, and gives them back as it is taken back. */
	@Test
	void editorGrowsWithItsText() throws Exception {
		WorkBook book = new WorkBook();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 1, 1);
			type(view, "a long text typed here");
			Rect c2 = cell(view, 1, 2), e2 = cell(view, 1, 4);
			assertTrue(count(screen(view), c2.left + 2, c2.top + 2, e2.right, e2.bottom - 2, 0x000000) > 20, "the text shown over C2:E2");
			for (int i = 0; i < 20; i++)
				key(view, KeyEvent.VK_BACK_SPACE, '\b', 0);
			assertTrue(target(view).getWidth() < c2.right - cell(view, 1, 1).left, "back to B2");
		} finally {
			frame.dispose();
		}
	}

	/**
	 * F2 edits a cell in the text it is entered as: a percent as 25%, a date as a date, an array formula without its braces, a
	 * text's line breaks kept (a text typed over two lines wraps).
	 */
	@Test
	void editTextIsTheCellsEntry() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 0.25);
		RangeStyle style = book.getRangeStyle(0, 0, 0, 0);
		style.setCustomFormat("0%");
		book.setRangeStyle(style, 0, 0, 0, 0);
		book.setNumber(1, 0, 45366);
		style.setCustomFormat("yyyy-mm-dd");
		book.setRangeStyle(style, 1, 0, 1, 0);
		book.setArrayFormula(2, 0, 2, 0, "A1*2");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			String[] shown = {"25%", "3/15/2024", "=A1*2"};
			for (int row = 0; row < 3; row++) {
				click(view, row, 0);
				key(view, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED, 0);
				assertEquals(shown[row], ((JTextField) target(view)).getText());
				key(view, KeyEvent.VK_ENTER, '\n', 0);
			}
			assertEquals(0.25, book.getNumber(0, 0));
			assertEquals(45366, book.getNumber(1, 0));
			// a text of two lines keeps its line break through an edit; Alt+Enter types one
			book.setText(5, 1, "two\nlines");
			doubleClick(view, 5, 1);
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("two\nlines", book.getText(5, 1));
			type(view, "x");
			key(view, KeyEvent.VK_ALT, KeyEvent.CHAR_UNDEFINED, InputEvent.ALT_DOWN_MASK); // held, as a user's
			key(view, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED, InputEvent.ALT_DOWN_MASK);
			type(view, "y");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("x\ny", book.getText(6, 1));
			assertTrue(book.getRangeStyle(6, 1, 6, 1).isWordWrap(), "shown on two lines");
		} finally {
			frame.dispose();
		}
	}

	/** A text refused by the cell's list validation leaves the cell as it was, and the view tells the user the validation's message, not a stack trace. */
	@Test
	void validationRefusalIsToldInTheView() throws Exception {
		WorkBook book = new WorkBook();
		DataValidation dv = book.CreateDataValidation();
		dv.setType(DataValidation.eUser);
		dv.setFormula1("\"red,green,blue\"");
		dv.setErrorBoxText("Pick a colour of the list");
		book.setDataValidationForCell(0, 2, dv);
		BookView view = book.createView();
		JFrame frame = show(view);
		java.io.PrintStream stderr = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		try {
			click(view, 0, 2);
			type(view, "purple");
			System.setErr(new java.io.PrintStream(printed));
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals(WorkBook.TypeEmpty, book.getType(0, 2));
			assertEquals("Pick a colour of the list", view.getView().getStatusText());
			assertEquals("", printed.toString());
		} finally {
			System.setErr(stderr);
			frame.dispose();
		}
	}

	/** A formula the book can't read is told in the view, and the editor stays open with the text typed, as it was not stored. */
	@Test
	void formulaTheBookCantReadKeepsTheEditorOpen() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(1, 0, 2);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 1, 0);
			type(view, "=1+(");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals(2, book.getNumber(1, 0));
			assertTrue(target(view) instanceof JTextField, "the editor stays open");
			assertEquals("=1+(", ((JTextField) target(view)).getText());
			assertTrue(!view.getView().getStatusText().isEmpty(), "the error is told");
		} finally {
			frame.dispose();
		}
	}

	/**
	 * On a protected sheet a click selects the cell it is on, or where the sheet lets only unlocked cells be selected, an unlocked one;
	 * what is typed goes into an unlocked cell and a locked one refuses it.
	 */
	@Test
	void cellsOfAProtectedSheetAreSelectedAndOnlyUnlockedOnesEdited() throws Exception {
		WorkBook book = new WorkBook();
		RangeStyle open = book.getRangeStyle(2, 1, 2, 1);
		open.setLocked(false);
		book.setRangeStyle(open, 2, 1, 2, 1);
		book.setSheetProtected(0, true, "pw");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 2, 1);
			assertEquals("B3", book.getSelection().toString());
			type(view, "43");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals(43, book.getNumber(2, 1));
			click(view, 0, 3);
			type(view, "44");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals(WorkBook.TypeEmpty, book.getType(0, 3));
			// a sheet that lets only its unlocked cells be selected: a click selects those alone
			book.setSheetProtected(0, false, "pw");
			book.setSheetProtected(0, WorkBook.sheetProtectionAllowSelectUnlocked, "pw");
			click(view, 2, 1);
			click(view, 0, 3);
			assertEquals("B3", book.getSelection().toString());
		} finally {
			frame.dispose();
		}
	}

	/**
	 * Enter stores the text typed and makes the cell below active; Tab stores it and makes the cell to the right active; an
	 * arrow stores it and moves its way.
	 */
	@Test
	void enterAndTabMoveTheActiveCell() throws Exception {
		WorkBook book = new WorkBook();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 1, 1);
			type(view, "a");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("a", book.getText(1, 1));
			assertEquals("2,1-2,1 at 2,1", selection(view));
			type(view, "b");
			key(view, KeyEvent.VK_TAB, '\t', 0);
			assertEquals("b", book.getText(2, 1));
			assertEquals("2,2-2,2 at 2,2", selection(view));
			key(view, KeyEvent.VK_TAB, '\t', 0); // no edit open: the view takes Tab
			assertEquals("2,3-2,3 at 2,3", selection(view));
			// an arrow key stores the text typed too, and the editor over the cell goes
			type(view, "c");
			key(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals("c", book.getText(2, 3));
			assertEquals("3,3-3,3 at 3,3", selection(view));
			assertEquals(0, view.getComponentCount());
		} finally {
			frame.dispose();
		}
	}

	/**
	 * The selection spans the cells the mouse is dragged over, and Shift with an arrow extends it; the active cell stays
	 * where it began, and a click inside it selects the cell clicked (Shift cuts it back). Keys move over filled and hidden
	 * cells as the spreadsheet does; a merged range is selected whole.
	 */
	@Test
	void dragAndShiftArrowsExtendTheSelection() throws Exception {
		WorkBook book = new WorkBook();
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect from = cell(view, 1, 1), to = cell(view, 3, 2);
			long t = System.currentTimeMillis();
			SwingUtilities.invokeAndWait(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON1_DOWN_MASK, from.left + 5,
						from.top + 5, 1, false, MouseEvent.BUTTON1));
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, t, InputEvent.BUTTON1_DOWN_MASK, to.left + 5,
						to.top + 5, 1, false, MouseEvent.BUTTON1));
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, t, 0, to.left + 5, to.top + 5, 1, false,
						MouseEvent.BUTTON1));
			});
			settle();
			assertEquals("1,1-3,2 at 1,1", selection(view));
			key(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
			assertEquals("1,1-4,2 at 1,1", selection(view));
			// a click on a cell inside the selection selects that cell alone; with Shift the selection is cut back to it
			Rect c3 = cell(view, 2, 2);
			clickAt(view, c3.left + 5, c3.top + 5, InputEvent.SHIFT_DOWN_MASK);
			assertEquals("1,1-2,2 at 1,1", selection(view));
			click(view, 2, 2);
			assertEquals("2,2-2,2 at 2,2", selection(view));
			// Ctrl with an arrow goes to the edge of the filled cells, with Shift as well it extends to there
			for (int row = 0; row < 4; row++)
				book.setNumber(row, 5, row);
			click(view, 0, 5);
			key(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
			assertEquals("3,5-3,5 at 3,5", selection(view));
			key(view, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
			assertEquals("0,5-3,5 at 3,5", selection(view));
			// an arrow passes over hidden rows, and stays when only hidden rows lie its way
			book.setRowHidden(1, true);
			book.setRowHidden(2, true);
			click(view, 0, 6);
			key(view, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals("3,6-3,6 at 3,6", selection(view));
			book.setRowHidden(0, true);
			key(view, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
			assertEquals("3,6-3,6 at 3,6", selection(view));
			// a click on a merged range selects it whole, and what is typed goes into its first cell
			RangeStyle merge = book.getRangeStyle(8, 1, 9, 2);
			merge.setMergeCells(true);
			book.setRangeStyle(merge, 8, 1, 9, 2);
			click(view, 9, 2);
			assertEquals("B9:C10", book.getSelection().toString());
			type(view, "m");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("m", book.getText(8, 1));
		} finally {
			frame.dispose();
		}
	}

	/** The fill handle, shown at the selection's bottom-right corner, dragged down or right continues the series of the selection's numbers. */
	@Test
	void fillHandleContinuesTheSeries() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumber(0, 0, 1);
		book.setNumber(1, 0, 2);
		book.setNumber(0, 1, 1);
		book.setNumber(0, 2, 2);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect a1 = cell(view, 0, 0), a2 = cell(view, 1, 0), a5 = cell(view, 4, 0), a7 = cell(view, 6, 0), c1 = cell(view, 0, 2), e1 = cell(view, 0, 4);
			drag(view, a1.left + 5, a1.top + 5, a2.left + 5, a2.top + 5);
			assertNotEquals(0xFFFFFF, screen(view).getRGB(a2.right + 2, a2.bottom + 2) & 0xFFFFFF, "the handle shown");
			drag(view, a2.right + 1, a2.bottom + 1, a5.left + 5, a5.top + 5);
			assertEquals("A1:A5 3.0 4.0 5.0", book.getSelection() + " " + book.getNumber(2, 0) + " " + book.getNumber(3, 0) + " " + book.getNumber(4, 0));
			// the cells filled, and a change after the drag, reach the screen
			book.setNumber(6, 0, 7);
			BufferedImage shown = screen(view);
			assertTrue(count(shown, a5.left, a5.top, a5.right, a5.bottom, 0x000000) > 5, "A5 shown");
			assertTrue(count(shown, a7.left, a7.top, a7.right, a7.bottom, 0x000000) > 5, "A7 shown");
			drag(view, cell(view, 0, 1).left + 5, c1.top + 5, c1.left + 5, c1.top + 5);
			drag(view, c1.right + 1, c1.bottom + 1, e1.left + 5, e1.top + 5);
			assertEquals("3.0 4.0", book.getNumber(0, 3) + " " + book.getNumber(0, 4));
		} finally {
			frame.dispose();
		}
	}

	private static String selection(BookView view) {
		com.selnotia.sheet.CellArea area = view.getView().getSelection().getArea(0);
		return area.getRow1() + "," + area.getCol1() + "-" + area.getRow2() + "," + area.getCol2() + " at " + view.getView().getActiveRow()
				+ "," + view.getView().getActiveCol();
	}

	/**
	 * The mouse wheel, a drag held past the view's edge and Page Down scroll the view (Shift+Page Up extends the selection);
	 * Ctrl+Page Down shows the next sheet, and edits land on it.
	 */
	@Test
	void viewScrollsAndSwitchesSheets() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setText(1, 0, 0, "second");
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 0, 0);
			int top = cell(view, 0, 0).top;
			// a notch of the wheel scrolls the rows it gives (3); Ctrl+Home goes back to A1
			SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new java.awt.event.MouseWheelEvent(view, MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50,
					0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1)));
			settle();
			assertEquals(top, cell(view, 3, 0).top, "row 4 at the top");
			// a drag held below the view scrolls on while the button stays down
			Rect a5 = cell(view, 4, 0);
			SwingUtilities.invokeAndWait(() -> {
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, a5.left + 5, a5.top + 5, 1, false, MouseEvent.BUTTON1));
				view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, a5.left + 5, view.getHeight() + 5, 1, false, MouseEvent.BUTTON1));
			});
			settle();
			int first = view.getView().getTopRow();
			Thread.sleep(1000);
			assertTrue(view.getView().getTopRow() > first + 2, "scrolled on");
			SwingUtilities.invokeAndWait(() -> view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, a5.left + 5, view.getHeight() + 5, 1, false, MouseEvent.BUTTON1)));
			key(view, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
			assertEquals(top, cell(view, 0, 0).top);
			key(view, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
			assertNotEquals(top, cell(view, 0, 0).top, "row 1 scrolled away");
			// Shift+Page Up extends the selection from the active cell up to the rows shown
			int row = view.getView().getActiveRow();
			key(view, KeyEvent.VK_PAGE_UP, KeyEvent.CHAR_UNDEFINED, InputEvent.SHIFT_DOWN_MASK);
			assertEquals("0,0-" + row + ",0 at " + row + ",0", selection(view));
			key(view, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
			assertEquals(1, view.getView().getActiveSheet().getSheetNumber());
			// the view's sheet and selection are the book's, and a file written marks that sheet active
			assertEquals(1, book.getSheet());
			assertEquals(1, RoundTrip.xlsx(book).getSheet());
			click(view, 1, 1);
			assertEquals(1, book.getActiveCol());
			type(view, "x");
			key(view, KeyEvent.VK_ENTER, '\n', 0);
			assertEquals("x", book.getText(1, 1, 1));
			assertEquals(WorkBook.TypeEmpty, book.getType(0, 1, 1));
			book.setSheet(0);
			assertEquals(0, view.getView().getActiveSheet().getSheetNumber());
		} finally {
			frame.dispose();
		}
	}

	/** A link to a cell of a sheet, followed in the view, shows that sheet with the cell selected. */
	@Test
	void linkFollowedSelectsItsCell() throws Exception {
		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			SwingUtilities.invokeAndWait(() -> view.listener.onHyperlink("Sheet2!C5", HyperLink.kRange));
			settle();
			assertEquals(1, view.getView().getActiveSheet().getSheetNumber());
			assertEquals("4,2-4,2 at 4,2", selection(view));
			assertEquals("C5", book.getSelection().toString());
		} finally {
			frame.dispose();
		}
	}

	/** A frozen row stays at the top while the rows under it scroll, the first of them shown right below it; Ctrl+Home goes back under it. */
	@Test
	void frozenRowStaysWhileTheViewScrolls() throws Exception {
		WorkBook book = new WorkBook();
		book.freezePanes(0, 0, 1, 0, false);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			click(view, 1, 0);
			int top = cell(view, 0, 0).top, below = cell(view, 1, 0).top;
			key(view, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED, 0);
			assertTrue(view.getView().getTopRow() > 1);
			assertEquals(top, cell(view, 0, 0).top, "row 1 stays");
			assertEquals(below, cell(view, view.getView().getTopRow(), 0).top);
			// Ctrl+Home goes to the first cell under the frozen row, scrolled back
			key(view, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED, InputEvent.CTRL_DOWN_MASK);
			assertEquals("1,0-1,0 at 1,0", selection(view));
			assertEquals(below, cell(view, 1, 0).top);
		} finally {
			frame.dispose();
		}
	}

	/**
	 * A merged range over the frozen column shows its text once, as it runs on from its first cell (or is centred over the
	 * range), and a text of the frozen column runs on into the cells beside it, as without the freeze.
	 */
	@Test
	void mergedRangeOverTheFrozenColumnShowsItsTextOnce() throws Exception {
		WorkBook book = new WorkBook();
		book.setText(2, 0, "merged text");
		book.setText(5, 0, "centred text");
		book.setText(8, 0, "a long text running on");
		RangeStyle merge = book.getRangeStyle(2, 0, 3, 2);
		merge.setMergeCells(true);
		book.setRangeStyle(merge, 2, 0, 3, 2);
		merge.setHorizontalAlignment(RangeStyle.HorizontalAlignmentCenter);
		book.setRangeStyle(merge, 5, 0, 6, 2);
		BookView view = book.createView();
		JFrame frame = show(view);
		try {
			Rect first = cell(view, 2, 0), last = cell(view, 8, 4);
			int plain = count(screen(view), first.left, first.top, last.right, last.bottom, 0x000000);
			book.freezePanes(0, 0, 1, 1, false);
			SwingUtilities.invokeAndWait(view::repaint);
			assertEquals(plain, count(screen(view), first.left, first.top, last.right, last.bottom, 0x000000), "the text's black pixels");
		} finally {
			frame.dispose();
		}
	}
}
