package com.selnotia.sheet;

import com.selnotia.biff.CellFormat;
import com.selnotia.graphics.Canvas;
import com.selnotia.graphics.Session;
import com.selnotia.util.TextBuffer;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * The layout of a pane of a sheet, or of a printed page of it, and its painter: it paints the
 * headers, grid lines and cells its axes lay out. The sheet view makes one a pane; the printers
 * make one for the pages, and set its axes to each page in turn.
 */
public class PageLayout extends PaneLayout implements com.selnotia.preview.PreviewLayout, com.selnotia.view.PageView {
	/** What paint draws: the cells, the grid lines, the headers. */
	static final int DRAW_CELLS = 1, DRAW_GRID = 2, DRAW_HEADERS = 4;

	/** The axes under the names the tools and the printers use. */
	public final AxisLayout columns = cols, header = cols, columnLayout = cols, rowAxis = cols;
	public final AxisLayout rowLayout = rows, colAxis = rows;
	/** The zoom in percent, as the page printer sets it (scale) and the sheet printer (zoomLevel). */
	public int scale = 100, zoomLevel = 100;
	/** 1 for landscape pages. */
	public int orientation;
	/** The pages of the job, for the page number fields of headers and footers. */
	public int pageTotal;
	/** The area the cells of a page may take, as the two printers keep it. */
	public final com.selnotia.draw.Rect pageArea = new com.selnotia.draw.Rect();
	public final Session printArea = new Session();
	/** The widths of the frame around a printed page's cells. */
	public int borderWidth = 1, borderHeight = 1, rightBorder = 1, bottomBorder = 1;
	public int lineLeft = 1, lineTop = 1, lineRight = 1, lineBottom = 1;
	int drawFlags = DRAW_CELLS | DRAW_GRID | DRAW_HEADERS;
	private final Session clip = new Session(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
	private boolean clipSet;
	/** The sheet view whose settings the screen layout paints with; null for printing. */
	SheetView view;
	boolean printing;
	boolean showGrid = true, showHeaders = true, showZeros = true, showFormulas;
	private int gridColor = 0xC0C0C0;
	private final TextBuffer text = new TextBuffer();

	/** The device the pages are printed on, as the printers attach it. */
	private Canvas device;
	/** Writes the sections of headers and footers, as the page printer and the sheet printer name it. */
	public final TextWriter textRenderer = new TextWriter(), partWriter = textRenderer;

	public PageLayout() {
	}

	/** Prints on canvas from now on. */
	public void attachCanvas(Canvas canvas) {
		device = canvas;
		// the pages are laid out in the pixels of the device the job prints on
		int dpi = com.selnotia.draw.Resolution.of(canvas).getDpiX();
		if (dpi != units.dpi) {
			units.dpi = dpi;
			relayout();
		}
	}

	public void setDevice(com.selnotia.view.PrintDevice device) {
		int dpi = units.dpi;
		attachCanvas(device);
		if (dpi != units.dpi)
			applyScale();
	}

	public com.selnotia.view.PrintDevice getGraphics() {
		return device instanceof com.selnotia.view.PrintDevice ? (com.selnotia.view.PrintDevice) device : null;
	}

	/**
	 * Writes a line of text with its font runs into a box on the device attached: across at the
	 * left (flag 1), the middle (2) or the right (4); down at the top (0x10) or the bottom (0x40).
	 */
	public class TextWriter {
		public void drawText(com.selnotia.core.ArrayFormula text, Session box, long flags, com.selnotia.format.ParagraphMarks runs) {
			draw(text.toString(), box.left, box.top, box.right, box.bottom, flags, runs);
		}

		public void drawText(com.selnotia.util.TextBuilder text, com.selnotia.draw.Rect box, long flags, com.selnotia.format.ParagraphMarks runs) {
			draw(text.toString(), box.left, box.top, box.right, box.bottom, flags, runs);
		}

		private Font fontOf(com.selnotia.format.FontProperties font) {
			int style = (font.bold ? Font.BOLD : 0) | (font.italic ? Font.ITALIC : 0);
			return new Font(font.name != null ? font.name : Font.SANS_SERIF, style, Math.max(1, (int) Math.round(font.size / 20.0 * units.dpi / 72)));
		}

		private void draw(String text, int left, int top, int right, int bottom, long flags, com.selnotia.format.ParagraphMarks runs) {
			Graphics2D g = device != null ? device.getGraphics() : null;
			if (g == null || text.length() == 0)
				return;
			int count = runs != null ? runs.getRunCount() : 0;
			// the stretches of one font: from each run start to the next
			int[] starts = new int[count + 1];
			Font[] fonts = new Font[count + 1];
			com.selnotia.format.FontProperties[] props = new com.selnotia.format.FontProperties[count + 1];
			Font base = runs != null && runs.getFont(-1) != null ? fontOf(runs.getFont(-1)) : new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(1, 10 * units.dpi / 72));
			int n = 0;
			starts[n] = 0;
			props[n] = runs != null ? runs.getFont(-1) : null;
			fonts[n++] = base;
			for (int i = 0; i < count; i++) {
				int start = Math.min(text.length(), Math.max(0, runs.getRunStart(i)));
				com.selnotia.format.FontProperties font = runs.getRunFont(i);
				if (font == null)
					continue;
				if (start == 0)
					n = 0;
				starts[n] = start;
				props[n] = font;
				fonts[n++] = fontOf(font);
			}
			// each line of the text (a header's or footer's line breaks) in turn: a header's down
			// from the top, a footer's up to the bottom
			String[] lines = text.split("\n", -1);
			int lineHeight = 0;
			for (int i = 0; i < n; i++) {
				FontMetrics fm = g.getFontMetrics(fonts[i]);
				lineHeight = Math.max(lineHeight, fm.getAscent() + fm.getDescent());
			}
			int y0 = (flags & 0x40) != 0 ? bottom - lineHeight * lines.length : top;
			int from = 0;
			for (int l = 0; l < lines.length; l++) {
				int to = from + lines[l].length();
				drawLine(g, text, from, to, n, starts, fonts, props, left, right, y0 + l * lineHeight, flags);
				from = to + 1;
			}
		}

		/** The characters from to to of the text on one line from y down, each stretch in its run's font. */
		private void drawLine(Graphics2D g, String text, int from, int to, int n, int[] starts, Font[] fonts,
				com.selnotia.format.FontProperties[] props, int left, int right, int y, long flags) {
			int width = 0, ascent = 0;
			for (int i = 0; i < n; i++) {
				int end = Math.min(to, i + 1 < n ? starts[i + 1] : text.length());
				FontMetrics fm = g.getFontMetrics(fonts[i]);
				width += fm.stringWidth(text.substring(Math.max(from, starts[i]), Math.max(from, Math.max(starts[i], end))));
				ascent = Math.max(ascent, fm.getAscent());
			}
			int x = (flags & 2) != 0 ? left + (right - left - width) / 2 : (flags & 4) != 0 ? right - width : left;
			y += ascent;
			g.setColor(Color.black);
			for (int i = 0; i < n; i++) {
				int end = Math.min(to, i + 1 < n ? starts[i + 1] : text.length());
				String part = text.substring(Math.max(from, starts[i]), Math.max(from, Math.max(starts[i], end)));
				if (part.length() == 0)
					continue;
				g.setFont(fonts[i]);
				g.drawString(part, x, y);
				int w = g.getFontMetrics().stringWidth(part);
				// the underline and the strikeout of the run's font (&U, &S)
				java.awt.font.LineMetrics lm = fonts[i].getLineMetrics(part, g.getFontRenderContext());
				int thickness = Math.max(1, Math.round(lm.getUnderlineThickness()));
				if (props[i] != null && props[i].underline)
					g.fillRect(x, y + Math.round(lm.getUnderlineOffset()), w, thickness);
				if (props[i] != null && props[i].strikeout)
					g.fillRect(x, y + Math.round(lm.getStrikethroughOffset()), w, thickness);
				x += w;
			}
		}
	}

	/** Lays out for printing sheet on pages; the view's settings are used where the page setup has none. */
	public void init(SheetModel sheet, SheetView view, DrawingContainer container, Object styles, boolean headings, boolean grid) {
		setupPrint(sheet, container, headings, grid);
	}

	/** Lays out for printing sheet on pages with the print options of the container. */
	public void setup(SheetModel sheet, Object options, DrawingContainer container, Object context, boolean headings, boolean grid) {
		setupPrint(sheet, container, headings, grid);
	}

	private void setupPrint(SheetModel sheet, DrawingContainer container, boolean headings, boolean grid) {
		DrawingContainer.fitMarkedRows(sheet);
		this.sheet = sheet;
		printing = true;
		units.dpi = 72;
		com.selnotia.print.PageSetup setup = sheet.pageSetup;
		showGrid = setup != null ? setup.isPrintGridlines() : grid;
		showHeaders = setup != null ? setup.printHeadings : headings;
		showZeros = sheet.getView((BookView) null).showZeros();
		scale = zoomLevel = zoom = setup != null && setup.getZoomPercent() > 0 ? setup.getZoomPercent() : 100;
		rows.lastIndex = Math.max(0, sheet.getLastRow());
		cols.lastIndex = Math.max(0, sheet.getLastCol());
		applyHeaders();
	}

	/**
	 * Print ranges of whole rows or columns print as far as the cells in use; the axes of the layout
	 * reach the last row and column of the ranges, which may lie past the cells in use.
	 */
	void fitRanges(RangeList ranges) {
		printRanges = ranges;
		for (int i = 0; i < ranges.size(); i++) {
			CellRect range = ranges.get(i);
			if (range.isRowRange())
				range.setLastCol(Math.max(range.getFirstCol(), Math.min(range.getLastCol(), sheet.getLastCol())));
			if (range.isColRange())
				range.setLastRow(Math.max(range.getFirstRow(), Math.min(range.getLastRow(), sheet.getLastRow())));
			rows.lastIndex = Math.max(rows.lastIndex, range.getLastRow());
			cols.lastIndex = Math.max(cols.lastIndex, range.getLastCol());
		}
	}

	/** The ranges printed, which fitting to pages fits. */
	private RangeList printRanges;

	/** The heading strips of a printed page, when headings print. */
	private void applyHeaders() {
		int w = showHeaders ? rowHeaderWidth(rows.lastIndex) : 0;
		int h = showHeaders ? columnHeaderHeight() : 0;
		cols.start = 0;
		cols.end = w;
		rows.start = 0;
		rows.end = h;
	}

	/** A scale that fits the used part of the sheet on the pages the page setup asks for. */
	public void computeFitScale() {
		scale = fitScale();
	}

	public void applyFitToPage() {
		zoomLevel = fitScale();
	}

	private int fitScale() {
		com.selnotia.print.PageSetup setup = sheet.pageSetup;
		int saved = zoom;
		zoom = 100;
		long width = 0, height = 0;
		// the largest of the ranges printed, each on pages of its own; else the cells in use
		for (int i = 0; i < (printRanges != null ? printRanges.size() : 1); i++) {
			CellRect range = printRanges != null ? printRanges.get(i) : new CellRect(0, 0, rows.lastIndex, cols.lastIndex);
			long w = 0, h = 0;
			for (int c = range.getFirstCol(); c <= range.getLastCol(); c++)
				w += sizeOf(true, c);
			for (int r = range.getFirstRow(); r <= range.getLastRow(); r++)
				h += sizeOf(false, r);
			width = Math.max(width, w);
			height = Math.max(height, h);
		}
		zoom = saved;
		// the page, less its margins, in points
		double pageWidth = setup.getPageWidth() / 20.0 - (setup.leftMargin + setup.rightMargin) * 72;
		double pageHeight = setup.getPageHeight() / 20.0 - (setup.topMargin + setup.bottomMargin) * 72;
		int result = 100;
		if (setup.getPagesWide() > 0 && width > 0)
			result = (int) Math.min(result, 100 * pageWidth * setup.getPagesWide() / width);
		if (setup.getPagesTall() > 0 && height > 0)
			result = (int) Math.min(result, 100 * pageHeight * setup.getPagesTall() / height);
		return Math.max(10, result);
	}

	/** Lays out again at scale (the page printer's zoom). */
	public void applyScale() {
		zoom = scale;
		relayout();
	}

	/** Lays out again at zoomLevel (the sheet printer's zoom). */
	public void refreshLayout() {
		zoom = zoomLevel;
		relayout();
	}

	private void relayout() {
		applyHeaders();
		cols.layout();
		rows.layout();
	}

	public void setDrawFlags(int flags) {
		drawFlags = flags;
	}

	public void setPaintFlags(int flags) {
		drawFlags = flags;
	}

	/** Paints only within x, y, width, height. */
	public void setClip(int x, int y, int width, int height) {
		clip.set(x, y, x + width, y + height);
		clipSet = true;
	}

	/** Ends a printed page: the next one sets its own clip. */
	public void finishPage() {
		clip.set(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
		clipSet = false;
	}

	/** Takes the screen settings of view for the sheet it shows. */
	void setView(SheetView view, int dpi) {
		this.view = view;
		this.sheet = view.getSheet();
		units.dpi = dpi;
		zoom = scale = zoomLevel = view.zoom > 0 ? view.zoom : 100;
		showGrid = view.showGridlines;
		showHeaders = view.showRowHeaders || view.showColumnHeaders;
		showZeros = view.showZeros;
		showFormulas = view.showFormulas;
		gridColor = view.gridColor < 0 ? 0xC0C0C0 : colorOf(view.gridColor, 0xC0C0C0);
	}

	private int colorOf(int index, int fallback) {
		return sheet == null ? fallback : sheet.getBook().getPalette().getColor(index, fallback);
	}

	// ---- painting

	public void paint(Canvas canvas) {
		Graphics2D g = canvas.getGraphics();
		if (g == null || sheet == null)
			return;
		Shape oldClip = g.getClip();
		java.awt.Stroke oldStroke = g.getStroke();
		// lines of half a point on a printer, of a pixel on the screen
		g.setStroke(new java.awt.BasicStroke(Math.max(1, units.dpi / 144f)));
		if (clipSet)
			g.clipRect(clip.left, clip.top, clip.width(), clip.height());
		// the grid under the cells: a cell's fill hides it, and text running on over empty cells
		if ((drawFlags & DRAW_GRID) != 0 && showGrid)
			paintGrid(g);
		if ((drawFlags & DRAW_CELLS) != 0) {
			paintCells(g, false);
			paintCells(g, true);
		}
		if ((drawFlags & DRAW_HEADERS) != 0 && showHeaders)
			paintHeaders(g);
		g.setClip(oldClip);
		g.setStroke(oldStroke);
	}

	private Font fontFor(CellFormat format) {
		return fontOf(sheet, format, units.dpi, zoom);
	}

	/** The font the cells of format show their text in, at the resolution and zoom given. */
	static Font fontOf(SheetModel sheet, CellFormat format, int dpi, int zoom) {
		return fontOf(fontPropertiesOf(sheet, format), dpi, zoom);
	}

	/** A font (a cell's, a run's of a rich text) at the resolution and zoom given. */
	static Font fontOf(com.selnotia.format.FontProperties font, int dpi, int zoom) {
		String name = font != null && font.name != null ? font.name : Font.SANS_SERIF;
		int size = font != null && font.size > 0 ? font.size : 200;
		// the style is the font's (a format's bold and italic flags tell that it applies its number format and font)
		int style = Font.PLAIN;
		if (font != null && font.bold)
			style |= Font.BOLD;
		if (font != null && font.italic)
			style |= Font.ITALIC;
		// the size is in twips
		return new Font(name, style, Math.max(1, (int) Math.round(size / 20.0 * dpi / 72 * zoom / 100)));
	}

	/** The format's own font, which a style set on the cells gives it, else the font of its number, else the book's. */
	static com.selnotia.format.FontProperties fontPropertiesOf(SheetModel sheet, CellFormat format) {
		com.selnotia.format.FontProperties font = format != null ? format.styleInfo : null;
		Workbook book = sheet.getBook();
		if (font == null && format != null && format.fontIndex >= 0 && format.fontIndex < book.getFontCount())
			font = book.getFont(format.fontIndex);
		return font != null ? font : book.getDefaultFont();
	}

	/** The color of the text of the cells of format: their font's, black for the automatic color. */
	static Color textColorOf(SheetModel sheet, CellFormat format) {
		return colorOf(sheet, fontPropertiesOf(sheet, format));
	}

	/** The color of a font's text: its own, black for the automatic color. */
	static Color colorOf(SheetModel sheet, com.selnotia.format.FontProperties font) {
		com.selnotia.format.ColorRecord color = font != null ? font.getColor() : null;
		if (color == null || color.isAuto())
			return Color.black;
		return new Color(color.isIndexed() ? sheet.getBook().getPalette().getColor(color.getIndex(), color.getRgb()) : color.getRgb());
	}

	/**
	 * Paints the cells, or (merged) each merged range once, over the grid lines within it: its first
	 * cell's value, format and borders (the right and bottom edges its last column's and row's) over the part of the range shown.
	 */
	private void paintCells(Graphics2D g, boolean merged) {
		java.util.Set<CellRect> done = new java.util.HashSet<CellRect>();
		for (int r = 0; r < rows.count; r++) {
			HeaderBlock.Item row = rows.items[r];
			int y = row.position - row.size;
			if (!merged && !printing && cols.count > 0)
				paintRunOnFromLeft(g, row, y);
			for (int c = 0; c < cols.count; c++) {
				HeaderBlock.Item col = cols.items[c];
				int x = col.position - col.size;
				Cell cell = sheet.getCell(row.index, col.index);
				CellRect range = cell != null && cell.getFormat() != null && cell.getFormat().merged ? sheet.getMergedCell(row.index, col.index) : null;
				if (range == null && !merged)
					paintCell(g, row.index, col.index, x, y, col.size, row.size);
				else if (range != null && merged && done.add(range)) {
					int width = 0, height = 0;
					for (int i = c; i < cols.count && cols.items[i].index <= range.getLastCol(); i++)
						width += cols.items[i].size;
					for (int i = r; i < rows.count && rows.items[i].index <= range.getLastRow(); i++)
						height += rows.items[i].size;
					g.setColor(Color.white);
					g.fillRect(x, y, width - 1, height - 1);
					// a range begun before the cells shown (a frozen pane's), or going on past them, is placed whole, out of sight
					int left = x, top = y, right = x, bottom = y;
					for (int i = range.getFirstCol(); i < col.index; i++)
						left -= cols.sizeOf(i);
					for (int i = range.getFirstRow(); i < row.index; i++)
						top -= rows.sizeOf(i);
					for (int i = col.index; i <= range.getLastCol(); i++)
						right += cols.sizeOf(i);
					for (int i = row.index; i <= range.getLastRow(); i++)
						bottom += rows.sizeOf(i);
					Shape before = g.getClip();
					g.clipRect(x, y, width, height);
					paintCell(g, range.getFirstRow(), range.getFirstCol(), left, top, right - left, bottom - top);
					// the right and bottom edges take the borders of the range's last column and last row
					com.selnotia.draw.BorderSet rb = borderSetAt(range.getFirstRow(), range.getLastCol()), bb = borderSetAt(range.getLastRow(), range.getFirstCol());
					int w;
					if (rb != null && (w = border(g, rb.rightStyle, rb.rightColor)) > 0)
						line(g, rb.rightStyle, right - w, top, bottom - top, w, true);
					if (bb != null && (w = border(g, bb.bottomStyle, bb.bottomColor)) > 0)
						line(g, bb.bottomStyle, left, bottom - w, right - left, w, false);
					g.setClip(before);
				}
			}
		}
	}

	/** The text of the nearest cell left of the cells laid out (a frozen pane's, or one scrolled out of sight) as it runs on into them. */
	private void paintRunOnFromLeft(Graphics2D g, HeaderBlock.Item row, int y) {
		HeaderBlock.Item first = cols.items[0];
		Cell cell = sheet.getCell(row.index, first.index);
		int left = first.position - first.size, x = left;
		for (int c = first.index - 1; c >= 0 && (cell == null || !cell.hasValue()); c--) {
			x -= cols.sizeOf(c);
			cell = sheet.getCell(row.index, c);
			if (cell != null && cell.hasValue() && (cell.getFormat() == null || !cell.getFormat().merged)) {
				Shape old = g.getClip();
				g.clipRect(left, y, cols.getEndPosition() - left, row.size);
				paintCell(g, row.index, c, x, y, cols.sizeOf(c), row.size);
				g.setClip(old);
			}
		}
	}

	/** The borders of the cell's format (its row's and column's for an empty cell), null for none. */
	private com.selnotia.draw.BorderSet borderSetAt(int row, int col) {
		Cell cell = sheet.getCell(row, col);
		CellFormat format = cell != null ? sheet.findFormat(cell, row, col, cell.getFormat()) : sheet.findRecord(row, col);
		return format != null ? format.extraProps : null;
	}

	private void paintCell(Graphics2D g, int row, int col, int x, int y, int width, int height) {
		Cell cell = sheet.getCell(row, col);
		// an empty cell shows the fill and borders of its row's and column's formats, and of the conditions it meets
		CellFormat format = sheet.findFormat(cell, row, col, cell != null ? cell.getFormat() : sheet.findRecord(row, col));
		paintFill(g, format, x, y, width, height);
		if (cell == null)
			return;
		text.clear();
		if (showFormulas && cell.isFormula()) {
			try {
				text.append(sheet.getFormula(row, col));
			} catch (com.selnotia.core.BookException e) {
				sheet.getCellDisplayText(row, col, false, text);
			}
		} else if (cell.isNumberType() && format.numberFormat != null && cell.getFormat() != null && format.numberFormat != cell.getFormat().numberFormat) {
			// a number shown in the number format of a condition it meets
			com.selnotia.util.LocaleInfo shown = new com.selnotia.util.LocaleInfo();
			format.numberFormat.format(sheet.book.getContext(), cell, shown);
			text.appendBuffer(shown);
		} else
			sheet.getCellDisplayText(row, col, false, text);
		String s = text.toString();
		if (s.length() == 0 || !showZeros && cell.isNumberType() && cell.getNumberValue() == 0)
			return;
		Font font = fontFor(format);
		g.setFont(font);
		g.setColor(textColorOf(sheet, format));
		// a number or a text in the colour its format's section names ([Red], [Color10])
		String named = format == null || format.numberFormat == null ? null : cell.isNumberType() ? format.numberFormat.colorFor(cell.getNumberValue())
				: cell.isText() ? format.numberFormat.colorForText() : null;
		if (named != null)
			g.setColor(new Color(namedColor(named)));
		FontMetrics fm = g.getFontMetrics();
		// the runs of a rich text each in its own font and colour; a text without them is all in the cell's
		com.selnotia.format.FontProperties props = fontPropertiesOf(sheet, format);
		com.selnotia.format.ParagraphMarks runs = cell.getParagraphMarks() != null ? cell.getParagraphMarks() : new com.selnotia.format.ParagraphMarks();
		int textWidth = drawRuns(g, s, 0, runs, props, 0, 0, false);
		int align = format != null ? format.getHorizontalAlignment() : 0; // (hAlign is the reading order)
		if (align == 0)
			align = cell.isNumberType() || cell.isBoolType() ? 3 : 1;
		int pad = padding(), fillWidth = width;
		// centred across the selection: centred over the cell and the empty cells on its right centred so too
		for (int c = 0; align == 6 && c < cols.count; c++) {
			Cell next = cols.items[c].index > col ? sheet.getCell(row, cols.items[c].index) : null;
			if (cols.items[c].index <= col)
				continue;
			if (next == null || next.hasValue() || next.getFormat() == null || next.getFormat().getHorizontalAlignment() != 6)
				break;
			width += cols.items[c].size;
		}
		if (align == 6)
			align = 2;
		// a number wider than its cell shows as #s across it
		if (cell.isNumberType() && textWidth > width) {
			s = "#".repeat(Math.max(1, (width - 2 * pad) / Math.max(1, fm.charWidth('#'))));
			textWidth = fm.stringWidth(s);
		}
		// the indent, in steps of three spaces (getValueExtra); wrapped text takes lines of the cell's width
		int indent = format != null && (align == 1 || align == 3) ? format.getValueExtra() * 3 * fm.charWidth(' ') : 0;
		java.util.List<String> lines = new java.util.ArrayList<String>();
		if (format != null && format.wrapText)
			wrap(s, fm, width - 2 * pad - indent, lines);
		else
			lines.add(s);
		// the vertical alignment (fontIndex, as the format keeps it): 0 top, 1 centre, else bottom
		int v = format != null ? format.fontIndex : 2, block = lines.size() * fm.getHeight();
		int top = v == 0 ? y : v == 1 ? y + (height - block) / 2 : y + height - block;
		// a line of text wider than its cell runs on over empty neighbours: to the right when left aligned, to
		// the left when right aligned, both ways when centred; the grid lines it crosses are not shown
		// (left and right are counted from the cell's own edges)
		int left = 0, right = width - fillWidth;
		if (lines.size() == 1 && textWidth + 2 * pad > width && align <= 3) {
			int half = align == 2 ? (textWidth - width) / 2 + pad : textWidth + 2 * pad - width;
			left = align >= 2 ? overflowWidth(row, col, fillWidth + half, -1) - fillWidth : 0;
			right = align <= 2 ? overflowWidth(row, col, width + half, 1) - fillWidth : right;
		}
		if ((left > 0 || right > 0) && showGrid) {
			int line = Math.max(1, units.dpi / 144);
			g.setColor(Color.white);
			g.fillRect(x - left + line, y + line, left, height - 2 * line);
			g.fillRect(x + fillWidth - line, y + line, right, height - 2 * line);
			paintFill(g, format, x, y, fillWidth, height);
			g.setColor(named != null ? new Color(namedColor(named)) : textColorOf(sheet, format));
		}
		Shape old = g.getClip();
		g.clipRect(x - left, y, fillWidth + left + right, height);
		for (int i = 0, at = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			at = Math.max(at, s.indexOf(line, at)); // where the line starts in the text, as its runs count
			int w = drawRuns(g, line, at, runs, props, 0, 0, false);
			int tx = align == 2 ? x + (width - w) / 2 : align == 3 ? x + width - w - pad - indent : x + pad + indent;
			int ty = top + fm.getAscent() + i * fm.getHeight();
			drawRuns(g, line, at, runs, props, tx, ty, true);
			at += line.length();
		}
		g.setClip(old);
	}

	/**
	 * Draws a line of text that starts at the offset at of a text with runs, each stretch in its run's font and colour
	 * (the text before the first run in the cell's font and the colour set) with the font's underline and strikeout
	 * lines; it only measures when draw is false. Its width.
	 */
	private int drawRuns(Graphics2D g, String line, int at, com.selnotia.format.ParagraphMarks runs, com.selnotia.format.FontProperties props,
			int x, int y, boolean draw) {
		Color color = g.getColor();
		int width = 0;
		for (int i = 0, end; i < line.length(); i = end) {
			int run = runs.runAt(at + i);
			end = run + 1 < runs.count() ? Math.min(line.length(), runs.getStart(run + 1) - at) : line.length();
			com.selnotia.format.FontProperties f = run >= 0 && runs.getFont(run) != null ? runs.getFont(run) : props;
			Font font = fontOf(f, units.dpi, zoom);
			String part = line.substring(i, end);
			int w = g.getFontMetrics(font).stringWidth(part);
			if (draw) {
				g.setFont(font);
				g.setColor(f == props ? color : colorOf(sheet, f));
				g.drawString(part, x + width, y);
				java.awt.font.LineMetrics lm = font.getLineMetrics(part, g.getFontRenderContext());
				int thickness = Math.max(1, Math.round(lm.getUnderlineThickness()));
				if (f != null && f.underline)
					g.fillRect(x + width, y + Math.round(lm.getUnderlineOffset()), w, thickness);
				if (f != null && f.strikeout)
					g.fillRect(x + width, y + Math.round(lm.getStrikethroughOffset()), w, thickness);
			}
			width += w;
		}
		g.setColor(color);
		return width;
	}

	/** The eight colours a number format names, the palette's colours from slot 8. */
	private static final java.util.List<String> COLOR_NAMES = java.util.Arrays.asList("black", "white", "red", "green", "blue", "yellow", "magenta", "cyan");

	/** The colour a number format names: one of its eight, or ColorN, the palette's colour N (slot N + 7). */
	private int namedColor(String name) {
		String n = name.toLowerCase(java.util.Locale.ROOT);
		int slot = COLOR_NAMES.indexOf(n);
		if (slot < 0 && n.matches("color[0-9]+"))
			slot = Integer.parseInt(n.substring(5)) - 1;
		return slot < 0 ? 0 : colorOf(slot + 8, 0);
	}

	/** Breaks text into the lines that fit width: at its line breaks, and between words. */
	static void wrap(String text, FontMetrics fm, int width, java.util.List<String> lines) {
		for (String paragraph : text.split("\r?\n", -1)) {
			String line = "";
			for (String word : paragraph.split(" ")) {
				String next = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && fm.stringWidth(next) > width) {
					lines.add(line);
					line = word;
				} else
					line = next;
			}
			lines.add(line);
		}
	}

	/** The space between a cell's edge and its text: 2 pixels on the screen, as much in points on a printer. */
	private int padding() {
		return Math.max(2, units.dpi / 48);
	}

	/** The borders of the cell's format: each a line of its style's weight (thin, medium or thick) and colour. */
	private void paintBorders(Graphics2D g, CellFormat format, int x, int y, int width, int height) {
		com.selnotia.draw.BorderSet b = format != null ? format.extraProps : null;
		if (b == null)
			return;
		int w;
		if ((w = border(g, b.leftStyle, b.leftColor)) > 0)
			line(g, b.leftStyle, x, y, height, w, true);
		if ((w = border(g, b.rightStyle, b.rightColor)) > 0)
			line(g, b.rightStyle, x + width - w, y, height, w, true);
		if ((w = border(g, b.topStyle, b.topColor)) > 0)
			line(g, b.topStyle, x, y, width, w, false);
		if ((w = border(g, b.bottomStyle, b.bottomColor)) > 0)
			line(g, b.bottomStyle, x, y + height - w, width, w, false);
	}

	/** The dashes of the border styles, in points on and off; null for a solid line. */
	private static final int[][] DASHES = {null, null, null, {3, 1}, {1, 1}, null, null, {1, 1}, {6, 2}, {6, 2, 2, 2}, {6, 2, 2, 2},
			{6, 2, 2, 2, 2, 2}, {6, 2, 2, 2, 2, 2}, {6, 2, 2, 2}};

	/** A border line of style w wide from x, y, length long (down when vertical): solid, in its dashes, or two thin lines (double). */
	private void line(Graphics2D g, int style, int x, int y, int length, int w, boolean vertical) {
		int point = Math.max(1, units.dpi / 72);
		int[] dashes = style < DASHES.length ? DASHES[style] : null;
		for (int at = 0, i = 0; at < length; at += dashes != null ? dashes[i++ % dashes.length] * point : length) {
			if (i % 2 != 0)
				continue;
			int len = dashes != null ? Math.min(dashes[i % dashes.length] * point, length - at) : length;
			for (int k = 0; k < (style == 6 ? 2 : 1); k++) {
				int across = k * (w - point), thick = style == 6 ? point : w;
				if (vertical)
					g.fillRect(x + across, y + at, thick, len);
				else
					g.fillRect(x + at, y + across, len, thick);
			}
		}
	}

	/** Takes the colour of a border line and gives its weight in pixels, a point a step; 0 for none. */
	private int border(Graphics2D g, int style, com.selnotia.draw.RGBColor color) {
		if (style <= 0)
			return 0;
		g.setColor(new Color(color != null ? color.getPixel() : 0));
		int point = Math.max(1, units.dpi / 72);
		return point * (style == 5 || style == 6 ? 3 : style == 2 || style == 8 || style == 10 || style == 12 ? 2 : 1);
	}

	/** The width of the cell and the empty cells on from it to its right (dir 1) or left (-1) that text may take. */
	private int overflowWidth(int row, int col, int wanted, int dir) {
		int width = 0;
		// a cell left of the cells laid out runs on over those between too
		for (int i = col; dir > 0 && cols.count > 0 && i < cols.items[0].index; i++)
			width += cols.sizeOf(i);
		for (int c = 0; c < cols.count && width < wanted; c++) {
			HeaderBlock.Item item = cols.items[dir > 0 ? c : cols.count - 1 - c];
			if ((item.index - col) * dir < 0)
				continue;
			Cell next = item.index != col ? sheet.getCell(row, item.index) : null;
			if (next != null && (next.hasValue() || next.getFormat() != null && next.getFormat().merged))
				break;
			width += item.size;
		}
		return width;
	}

	/** The cell's fill and borders. */
	private void paintFill(Graphics2D g, CellFormat format, int x, int y, int width, int height) {
		if (format != null && format.fillColor != null && format.borderStyle != 0) {
			int rgb = format.fillColor.getRGB();
			if ((rgb & 0xFFFFFF) != 0xFFFFFF) {
				g.setColor(new Color(rgb & 0xFFFFFF));
				g.fillRect(x, y, width, height);
			}
		}
		paintBorders(g, format, x, y, width, height);
	}

	private void paintGrid(Graphics2D g) {
		g.setColor(new Color(gridColor));
		int right = cols.getEndPosition(), bottom = rows.getEndPosition();
		for (int c = 0; c < cols.count; c++) {
			int x = cols.items[c].position - 1;
			g.drawLine(x, rows.end, x, bottom - 1);
		}
		for (int r = 0; r < rows.count; r++) {
			int y = rows.items[r].position - 1;
			g.drawLine(cols.end, y, right - 1, y);
		}
	}

	private void paintHeaders(Graphics2D g) {
		Font font = fontFor(null);
		g.setFont(font);
		FontMetrics fm = g.getFontMetrics();
		boolean colHeaders = rows.end > rows.start, rowHeaders = cols.end > cols.start;
		if (colHeaders) {
			g.setColor(new Color(0xE8E8E8));
			g.fillRect(cols.end, rows.start, cols.getEndPosition() - cols.end, rows.end - rows.start);
			for (int c = 0; c < cols.count; c++) {
				HeaderBlock.Item item = cols.items[c];
				String name = columnName(item.index);
				int x = item.position - item.size;
				g.setColor(Color.gray);
				g.drawLine(item.position - 1, rows.start, item.position - 1, rows.end - 1);
				g.setColor(Color.black);
				g.drawString(name, x + (item.size - fm.stringWidth(name)) / 2, rows.end - Math.max(2, (rows.end - rows.start - fm.getAscent()) / 2));
			}
			g.setColor(Color.gray);
			g.drawLine(cols.end, rows.end - 1, cols.getEndPosition() - 1, rows.end - 1);
		}
		if (rowHeaders) {
			g.setColor(new Color(0xE8E8E8));
			g.fillRect(cols.start, rows.end, cols.end - cols.start, rows.getEndPosition() - rows.end);
			for (int r = 0; r < rows.count; r++) {
				HeaderBlock.Item item = rows.items[r];
				String number = Integer.toString(item.index + 1);
				g.setColor(Color.gray);
				g.drawLine(cols.start, item.position - 1, cols.end - 1, item.position - 1);
				g.setColor(Color.black);
				g.drawString(number, cols.end - fm.stringWidth(number) - padding() * 3 / 2, item.position - Math.max(2, (item.size - fm.getAscent()) / 2));
			}
			g.setColor(Color.gray);
			g.drawLine(cols.end - 1, rows.end, cols.end - 1, rows.getEndPosition() - 1);
		}
		if (colHeaders && rowHeaders) {
			g.setColor(new Color(0xE8E8E8));
			g.fillRect(cols.start, rows.start, cols.end - cols.start, rows.end - rows.start);
		}
	}

	/** The letters of a column: A to Z, then AA and on. */
	static String columnName(int col) {
		StringBuilder name = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26)
			name.insert(0, (char) ('A' + (c - 1) % 26));
		return name.toString();
	}
}
