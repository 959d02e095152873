package com.selnotia.biff;

import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;

import java.util.ArrayList;

/**
 * The content of a worksheet: its cells by row, the settings of its rows and columns, its merged
 * areas and protection, and the options its formulas are calculated with.
 */
public class SheetData implements com.selnotia.util.SharedRef {
	public static final int MAX_ROW = CellRange2.MAX_ROW;
	public static final int MAX_COL = CellRange2.MAX_COL;

	/** The book the sheet belongs to. */
	public BiffBook book;
	/** The calculation engine of the book. */
	public Workbook workbook;
	private String name;

	/** Row settings: heights, formats, hidden rows and outline. */
	public RowList rows;
	/** Column settings: widths, formats, hidden columns and outline. */
	public RowList columns;

	/** 0 worksheet, 1 chart sheet, 2 macro sheet, 6 module. */
	public short sheetType;
	/** 0 visible, 1 hidden, 2 very hidden. */
	public int outlineLevel;
	/** Calculation mode of the sheet's formulas; 2 marks them all for calculation on load. */
	public int format;

	public boolean protectedSheet;
	public short passwordHash;
	/** The actions allowed on a protected sheet, one bit each: selecting cells when the file names none. */
	public int protectionFlags = 0x4400;

	/** Formulas are evaluated with the rules of the older spreadsheet programs (transition). */
	public boolean transitionEval;
	public boolean alternateExpression;
	/** Text counts as zero in arithmetic. */
	public boolean textAsZero;
	/** Criteria must match exactly, without wildcards. */
	public boolean strictCriteria;
	public boolean strict;
	/** Statistics count booleans and text too. */
	public boolean includeHidden;
	public boolean includeBooleans;

	/** Where the sheet's BOUNDSHEET record and its substream start in a file being written. */
	public int streamOffset;
	public int streamOffsetB;

	private RowCells[] cells = new RowCells[16];
	private int rowCount;
	private final ArrayList<CellRange2> merges = new ArrayList<CellRange2>();
	private int lockCount;

	public SheetData(BiffBook book, String name) {
		this.book = book;
		this.name = name;
		CellFormat dflt = book != null ? book.getDefaultFormat() : null;
		rows = new RowList(MAX_ROW, 255, dflt);
		columns = new RowList(MAX_COL, 2048, dflt);
		bindEngine();
	}

	/** Takes the calculation engine of the book's context (one for each context) as workbook. */
	protected final void bindEngine() {
		workbook = Workbook.getInstance(book != null ? book.getContext() : null);
	}

	public BiffBook getBook() {
		return book;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The position of the sheet in its book. */
	public int getSheetNumber() {
		return book != null ? book.indexOf(this) : -1;
	}

	private TableList tables;
	private final ArrayList<com.selnotia.biff.pivot.PivotTable> pivotTables = new ArrayList<>();

	/** Puts a pivot table on the sheet, for the formulas that read it. */
	public void addPivotTable(com.selnotia.biff.pivot.PivotTable table) {
		pivotTables.add(table);
	}

	public void removePivotTable(com.selnotia.biff.pivot.PivotTable table) {
		pivotTables.remove(table);
	}

	/** The pivot table whose area holds the first cell of the range, or null. */
	public com.selnotia.biff.pivot.PivotTable getPivotTable(CellRange2 range) {
		int r = range.getFirstRow(), c = range.getFirstCol();
		for (com.selnotia.biff.pivot.PivotTable t : pivotTables) {
			CellRange2 a = t.getArea();
			if (a.getFirstRow() <= r && r <= a.getLastRow() && a.getFirstCol() <= c && c <= a.getLastCol())
				return t;
		}
		return null;
	}

	/**
	 * The text of the formula of a cell, "=" left out, as it reads for the cell at row, col; the
	 * value of the cell as text when it has no formula.
	 */
	public TextBuffer buildText(CellRecord cell, int row, int col, com.selnotia.util.CalendarSystem calendar) {
		TextBuffer out = new TextBuffer();
		Evaluation f = cell.isFormula() ? cell.getFormula() : null;
		if (f instanceof com.selnotia.formula.AddinState && book != null)
			out.appendString(book.getTokenVisitor().toText((com.selnotia.formula.AddinState) f, row, col));
		else
			cell.formatText(out, book != null ? book.getContext() : null);
		return out;
	}

	/** The tables (lists with a header row and named columns) of the sheet. */
	public TableList getTables() {
		if (tables == null)
			tables = newTableList();
		return tables;
	}

	/** A new, empty table list for the sheet; the sheet model makes its own. */
	protected TableList newTableList() {
		return new TableList();
	}

	// ---- cells

	/** The number of rows that may hold cells: one past the last of them. */
	public int getRowCount() {
		return rowCount;
	}

	/** The last row that may hold cells. */
	public int getRowLimit() {
		return getRowCount() - 1;
	}

	public RowCells getRow(int row) {
		return row >= 0 && row < rowCount ? cells[row] : null;
	}

	public RowCells getRowCells(int row) {
		return getRow(row);
	}

	public RowCells getCellRow(int row) {
		return getRow(row);
	}

	public CellRecord getCell(int row, int col) {
		RowCells r = getRow(row);
		return r != null ? r.getCell(col) : null;
	}

	/** Puts the number of a number cell into target and answers true; false for any other cell. */
	public boolean lookupCell(int row, int col, com.selnotia.util.MatrixCell target) {
		CellRecord c = getCell(row, col);
		if (c != null && c.isNumber()) {
			target.setNumber(c.number);
			return true;
		}
		return false;
	}

	/** Puts the value of the cell into target; a missing cell reads as empty. */
	public void loadCell(int row, int col, com.selnotia.util.MatrixCell target) {
		target.assign(getCell(row, col));
	}

	public CellRecord getCell(int row, short col) {
		return getCell(row, (int) col);
	}

	public void setCell(int row, int col, CellRecord cell) {
		if (row >= cells.length) {
			RowCells[] grown = new RowCells[Math.max(row + 1, cells.length * 2)];
			System.arraycopy(cells, 0, grown, 0, cells.length);
			cells = grown;
		}
		RowCells r = cells[row];
		if (r == null) {
			if (cell == null)
				return;
			r = cells[row] = new RowCells();
		}
		r.setCell(col, cell);
		if (cell != null && row >= rowCount)
			rowCount = row + 1;
	}

	/** The cell at row, col; one is made, in the format of its row or column, if there is none. */
	public CellRecord createCell(int row, int col) {
		CellRecord cell = getCell(row, col);
		if (cell == null) {
			cell = new CellRecord(this, cellFormat(row, col));
			setCell(row, col, cell);
		}
		return cell;
	}

	/** The format a new cell gets: its row's format if the row has one set, else its column's. */
	CellFormat cellFormat(int row, int col) {
		RowNode r = rows.getNode(row);
		if (!r.isDefault && r.format != null)
			return r.format;
		return columns.getNode(col).format;
	}

	private SheetList sheetList;

	/** The pictures of the sheet, by name. */
	public SheetList getSheetList() {
		if (sheetList == null)
			sheetList = new SheetList(this);
		return sheetList;
	}

	/**
	 * The format of a cell in a row of format rowFormat and a column of format colFormat: the row's
	 * where it has one other than the book's format of empty cells, else the column's.
	 */
	public CellFormat combine(CellFormat rowFormat, CellFormat colFormat) {
		if (rowFormat != null && rowFormat != book.getNullIndex())
			return rowFormat;
		return colFormat != null ? colFormat : rowFormat;
	}

	/** Gives the cells from row1, col1 to row2, col2 the format, making blank cells where there are none. */
	public void storeCell(int row1, int col1, int row2, int col2, CellFormat format) {
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++)
				createCell(r, c).format = format;
	}

	/**
	 * Rows from first to last lost cells: the sheet's extent, one past the last row holding a
	 * cell, is measured again.
	 */
	public void invalidateRows(int first, int last) {
		if (last < rowCount - 1)
			return;
		while (rowCount > 0 && (cells[rowCount - 1] == null || cells[rowCount - 1].isEmpty()))
			rowCount--;
	}

	/**
	 * Shows the rows firstRow to lastRow again: with recalc the book is calculated first, and the
	 * listeners are told of the rows (their formats too with formats, as whole columns with columns).
	 */
	public void refresh(int firstRow, int lastRow, boolean columns, boolean formats, boolean recalc) {
		if (recalc && book != null)
			book.recalc();
		fireChange(firstRow, lastRow, formats ? 2080 : 16, 3, columns, true);
	}

	/**
	 * Cells from row firstRow to lastRow changed (event says how, flags what): when notify is set
	 * the book's listeners are told the event.
	 */
	public void fireChange(int firstRow, int lastRow, int event, int flags, boolean columns, boolean notify) {
		if (notify && book != null)
			book.notifyError(event);
	}

	/**
	 * Makes the cell at row, col a formula cell of the given formula and format, as a file reader
	 * reads it; returns the cell, whose last value the reader then sets.
	 */
	public CellRecord setFormula(int row, int col, Evaluation formula, CellFormat format) {
		CellRecord cell = createCell(row, col);
		cell.format = format;
		cell.replaceCurrent(formula);
		cell.flags |= CellRecord.FORMULA;
		return cell;
	}

	/** Gives the cell at row, col the formula the text reads as there. */
	public void setFormula(int row, int col, String text) {
		CellRecord cell = getCell(row, col);
		setFormula(row, col, book.getTokenVisitor().parse(text, this, row, col, 0, null),
				cell != null ? cell.format : cellFormat(row, col));
	}

	public void setNumber(int row, int col, double value) {
		createCell(row, col).setNumber(value);
	}

	public void setText(int row, int col, String text) {
		createCell(row, col).setText(text);
	}

	public void setCell(int row, int col, TextBuffer text) {
		createCell(row, col).setText(text);
	}

	public String getText(int row, int col) {
		CellRecord cell = getCell(row, col);
		return cell == null ? "" : cell.toString();
	}

	/** Writes the text of the cell into out, empty for no cell. */
	public void readCellText(int row, int col, boolean formula, TextBuffer out) {
		out.clear();
		CellRecord cell = getCell(row, col);
		if (cell != null)
			cell.formatText(out, book != null ? book.getContext() : null);
	}

	public void copyCellText(int row, int col, boolean formula, TextBuffer out) {
		readCellText(row, col, formula, out);
	}

	public void getCellText(int row, int col, boolean formula, TextBuffer out) {
		readCellText(row, col, formula, out);
	}

	/**
	 * Sets the cell from an entry: a number when the text reads as one, else the text; the
	 * context and the entry mode aren't needed for that.
	 */
	public void setCellText(Object context, int entryMode, int row, int col, TextBuffer text) {
		CellRecord cell = createCell(row, col);
		if (cell.parseNumber(book != null ? book.getContext() : null, text, null))
			cell.setNumber(cell.number);
		else
			cell.setText(text);
	}

	/** Sets the entry in the first cell of the range, as into a merged area. */
	public void setRangeText(Object context, int row1, int col1, int row2, int col2, TextBuffer text) {
		setCellText(context, 0, row1, col1, text);
	}

	/**
	 * Clears a range: with bit 1 of mode the values, with bit 2 the formats (the cells take their
	 * row's or column's format); a cell with neither left is removed.
	 */
	public void clearRange(int row1, int col1, int row2, int col2, short mode) throws com.selnotia.util.XlsException {
		for (int r = row1; r <= row2 && r < rowCount; r++) {
			RowCells row = cells[r];
			if (row == null)
				continue;
			for (int c = Math.max(col1, row.getFirstCol()); c <= col2 && c <= row.getLastCol(); c++) {
				CellRecord cell = row.getCell(c);
				if (cell == null)
					continue;
				if ((mode & 1) != 0)
					cell.setEmpty();
				if ((mode & 2) != 0)
					cell.format = cellFormat(r, c);
				if (cell.isEmpty() && ((mode & 2) != 0 || cell.format == cellFormat(r, c)))
					row.removeCell(c);
			}
		}
	}

	/**
	 * Puts the values of the cells row1..row2, col1..col2 into the matrix (an operand of a formula
	 * made an array of its area's values); a missing cell gives an empty value.
	 */
	public void setValues(int row1, int col1, int row2, int col2, Matrix values) {
		for (int r = row1; r <= row2; r++)
			for (int c = col1; c <= col2; c++) {
				MatrixCell v = values.get(r - row1, c - col1);
				if (v != null)
					v.assign(getCell(r, c));
			}
	}

	/** The last row holding a cell, -1 for an empty sheet. */
	public int getLastRow() {
		for (int r = getRowCount() - 1; r >= 0; r--) {
			RowCells row = getRow(r);
			if (row != null && !row.isEmpty())
				return r;
		}
		return -1;
	}

	public int getMaxRow() {
		return getLastRow();
	}

	/** The last column holding a cell, -1 for an empty sheet. */
	public int getLastCol() {
		int last = -1;
		for (int r = 0; r < getRowCount(); r++) {
			RowCells row = getRow(r);
			if (row != null && row.getLastCol() > last)
				last = row.getLastCol();
		}
		return last;
	}

	/** Sets bounds to the rows and columns holding cells; all -1 for an empty sheet. */
	public void getBounds(CellRange2 bounds) {
		int r1 = -1, r2 = -1, c1 = -1, c2 = -1;
		for (int r = 0; r < getRowCount(); r++) {
			RowCells row = getRow(r);
			if (row == null || row.isEmpty())
				continue;
			if (r1 < 0)
				r1 = r;
			r2 = r;
			if (c1 < 0 || row.getFirstCol() < c1)
				c1 = row.getFirstCol();
			if (row.getLastCol() > c2)
				c2 = row.getLastCol();
		}
		bounds.set(r1, c1, r2, c2);
	}

	// ---- rows and columns

	public RowNode getRowInfo(int row) {
		return rows.getNode(row);
	}

	public RowNode getColInfo(int col) {
		return columns.getNode(col);
	}

	public boolean isRowHidden(int row) {
		return rows.getNode(row).hidden;
	}

	public boolean isColHidden(int col) {
		return columns.getNode(col).hidden;
	}

	public void setRowHidden(int row1, int row2, boolean hidden) {
		rows.setHidden(row1, row2, hidden);
	}

	public void setRowsHidden(int row1, int row2, boolean hidden) {
		setRowHidden(row1, row2, hidden);
	}

	public int getColWidth(int col) {
		return columns.getNode(col).size;
	}

	// ---- merged areas

	public int mergeCount() {
		return merges.size();
	}

	public CellRange2 getMergeRange(int i) {
		return merges.get(i);
	}

	/** The merged area at index i; changing its range changes the sheet's. */
	public com.selnotia.merge.HyperLinkUtil getMerge(int i) {
		return new com.selnotia.merge.HyperLinkUtil(getMergeRange(i));
	}

	public void addMerge(CellRange2 range) {
		merges.add(new CellRange(range));
	}

	/** The merged area holding the cell, or null. */
	public CellRange2 getMergedCell(int row, int col) {
		for (CellRange2 r : merges)
			if (r.contains(row, col))
				return r;
		return null;
	}

	// ---- settings the file formats keep with a sheet

	/** Page setup: margins, headers and footers, paper and scaling, page breaks. */
	public PageSetup settings = new PageSetup();
	/** Negative for a sheet whose tab is not shown, which is then never written as selected. */
	public int tabState;
	/** The sheet is protected with the enhanced protection record (allowed actions, 2151). */
	public boolean enhancedProtection;
	private String codeName;
	private SheetView view;
	private final ArrayList<ConditionalFormat> conditionalFormats = new ArrayList<ConditionalFormat>();
	private final ArrayList<ValidationRecord> validations = new ArrayList<ValidationRecord>();
	private final ArrayList<com.selnotia.merge.HyperLinkUtil> hyperlinks = new ArrayList<com.selnotia.merge.HyperLinkUtil>();
	private com.selnotia.draw.RGBColor tabColor = new com.selnotia.draw.RGBColor(0);
	private byte[] extensionData;

	/** The name the sheet's macros know it by. */
	public String getCodeName() {
		return codeName;
	}

	public void setCodeName(String name) throws com.selnotia.core.BookException {
		codeName = name;
	}

	/** How the sheet shows in the window of the book: zoom, panes, selection, grid lines. */
	public SheetView getView(WorkbookModel window) {
		if (view == null)
			view = new SheetView(book, this);
		return view;
	}

	/** The first row that holds a cell or has settings of its own; the rows above it are default. */
	public int getBlockStart() {
		int first = getRowCount();
		for (int r = 0; r < first; r++) {
			RowCells row = getRow(r);
			if (row != null && !row.isEmpty()) {
				first = r;
				break;
			}
		}
		for (RowNode n = rows.first; n != null; n = n.next)
			if (!n.isDefault)
				return Math.min(first, n.getFirstRow());
		return first;
	}

	/** The format is one of the book's cell formats, so rows and columns can point at it. */
	public boolean usesFormat(CellFormat format) {
		if (format == null || book == null)
			return false;
		int i = format.getLegacyNewIndex();
		return i >= 0 && i < book.getXfCount() && book.getCellFormat(i) == format;
	}

	public int getConditionalFormatCount() {
		return conditionalFormats.size();
	}

	public ConditionalFormat getConditionalFormat(int i) {
		return conditionalFormats.get(i);
	}

	public void addConditionalFormat(ConditionalFormat format) {
		conditionalFormats.add(format);
	}

	/** A new, empty conditional format for the readers to fill and add; the sheet model makes its own. */
	public ConditionalFormat newConditionalFormat() {
		return new ConditionalFormat();
	}

	/** A new condition of a conditional format of this sheet; the sheet model makes its own. */
	public FormatCondition newFormatCondition() {
		FormatCondition c = new FormatCondition(book);
		c.sheet = this;
		return c;
	}

	public int getValidationCount() {
		return validations.size();
	}

	public ValidationRecord getValidation(int i) {
		return validations.get(i);
	}

	public void addValidation(ValidationRecord validation) {
		validation.sheet = this;
		validations.add(validation);
	}

	/** The validation rule of the cell, or null. */
	public ValidationRecord getValidation(int row, int col) {
		for (ValidationRecord v : validations)
			if (v.contains(row, col))
				return v;
		return null;
	}

	/**
	 * Gives the ranges the rule, taking them from the rules they had; with null the ranges lose
	 * their rule. Rules left without ranges are dropped.
	 */
	public void setValidation(ValidationRecord validation, com.selnotia.sheet.RangeArea2[] ranges) {
		int row = validation != null ? validation.firstRow() : 0, col = validation != null ? validation.firstCol() : 0;
		for (com.selnotia.sheet.RangeArea2 r : ranges)
			for (ValidationRecord v : validations)
				v.removeRange(r);
		for (int i = validations.size(); --i >= 0;)
			if (validations.get(i).getRangeCount() == 0)
				validations.remove(i);
		if (validation == null)
			return;
		for (com.selnotia.sheet.RangeArea2 r : ranges)
			validation.addRange(r);
		// formulas set before the rule had these cells were read for its first cell then (A1)
		validation.moveFormulas(row, col);
		if (!validations.contains(validation))
			addValidation(validation);
	}

	/** Drops the conditional formats and validation rules left without ranges (their cells deleted). */
	public void dropEmptyRules() {
		conditionalFormats.removeIf(f -> f.getRangeCount() == 0);
		validations.removeIf(v -> v.getRangeCount() == 0);
	}

	public int getHyperlinkCount() {
		return hyperlinks.size();
	}

	public com.selnotia.merge.HyperLinkUtil getHyperlink(int i) {
		return hyperlinks.get(i);
	}

	public void addHyperlink(com.selnotia.merge.HyperLinkUtil link) {
		hyperlinks.add(link);
	}

	private SheetFilter autoFilter;
	/** Whether the user may move into the rows (columns) of a protected sheet. */
	public static class Lock {
		private boolean locked;

		/** The rows or columns are locked to the user in the given context (a cell, a book). */
		public boolean isLocked(Object context) {
			return locked;
		}

		public void setLocked(boolean locked) {
			this.locked = locked;
		}
	}

	/** The rows and the columns of the sheet locked to the user's movement. */
	public final Lock rowLock = new Lock(), colLock = new Lock();
	/** The cell the cursor is on. */
	public final CellPos cursorPos = new CellPos();
	private SheetRange activeRange;
	private com.selnotia.drawing.DrawingHost drawingHost;

	/** The part of the sheet the user works in: from its first row and column on. */
	public SheetRange getActiveRange() {
		if (activeRange == null)
			activeRange = new SheetRange(0, 0, MAX_ROW, MAX_COL, this);
		return activeRange;
	}

	/** The format a cell at row, col takes when it has none: its row's, else its column's. */
	public CellFormat getTmpFormat(int row, int col, int slot) {
		return cellFormat(row, col);
	}

	/** The host that shows the sheet's drawing, or null. */
	public com.selnotia.drawing.DrawingHost getDrawingHost() {
		return drawingHost;
	}

	public void setDrawingHost(com.selnotia.drawing.DrawingHost host) {
		drawingHost = host;
	}

	public boolean hasDrawing() {
		return getDrawingData() != null;
	}

	/** The drawn objects of the sheet whose cells meet the range, as a selection sees them. */
	public com.selnotia.draw.ShapeIndex.Cursor shapesInRange(int row1, int col1, int row2, int col2) {
		java.util.ArrayList<Object> found = new java.util.ArrayList<Object>();
		com.selnotia.picture.Drawing d = getDrawingData();
		CellRange2 range = new CellRange2(row1, col1, row2, col2);
		for (int i = 0; d != null && i < d.getObjects().size(); i++) {
			final com.selnotia.picture.DrawObject o = d.getObjects().get(i);
			final CellRange2 cells = cellsOf(o);
			if (cells.intersects(range))
				found.add(new Shape() {
					public com.selnotia.picture.DrawObject getObject() {
						return o;
					}

					public CellRange2 getCells() {
						return cells;
					}
				});
		}
		return new com.selnotia.draw.ShapeIndex.Cursor(found);
	}

	/** The cells a drawn object lies over: its bounds, in twips, against the rows and columns. */
	public CellRange2 cellsOf(com.selnotia.picture.DrawObject o) {
		DoubleRect b = o.getBounds();
		int[] from = cellAt(b.getX(), b.getY()), to = cellAt(b.getX() + b.getWidth(), b.getY() + b.getHeight());
		return new CellRange2(from[0], from[1], to[0], to[1]);
	}

	private int[] cellAt(double x, double y) {
		int col = 0, row = 0;
		double w;
		while (x >= (w = Math.max(1, columns.getNode(col).size * 105.0 / 256)) && col < MAX_COL) {
			x -= w;
			col++;
		}
		double h;
		while (y >= (h = Math.max(1, rows.getNode(row).size)) && row < MAX_ROW) {
			y -= h;
			row++;
		}
		return new int[] {row, col};
	}

	private ChartBook chart;
	private final ArrayList<com.selnotia.pivot.PivotHandle> pivotRanges = new ArrayList<com.selnotia.pivot.PivotHandle>();

	/** The chart of a chart sheet, or null. */
	public ChartBook getChart() {
		return chart;
	}

	public void setChart(ChartBook chart) {
		this.chart = chart;
	}

	public int getPivotRangeCount() {
		return pivotRanges.size();
	}

	/** The pivot table at index i of the sheet. */
	public com.selnotia.pivot.PivotHandle getPivotRange(int i) {
		return pivotRanges.get(i);
	}

	public void addPivotRange(com.selnotia.pivot.PivotHandle table) {
		pivotRanges.add(table);
	}

	private com.selnotia.picture.Drawing drawing;
	private DrawingGroup extension;

	/** The drawn objects of the sheet as its XLS drawing, or null when it has none. */
	public com.selnotia.picture.Drawing getDrawingData() {
		return drawing;
	}

	public void setDrawingData(com.selnotia.picture.Drawing drawing) {
		this.drawing = drawing;
	}

	/** The sheet a drawing's name key stands for: a sheet's drawing is keyed by its sheet. */
	public static SheetData of(Object nameKey) {
		return nameKey instanceof SheetData ? (SheetData) nameKey : null;
	}

	/** The handle of the drawn object at index of the sheet's drawing, or null. */
	public RecordHandle recordAt(int index) {
		com.selnotia.picture.Drawing d = getDrawingData();
		return d != null && index >= 0 && index < d.getObjects().size() ? new RecordHandle(d.getObjects().get(index)) : null;
	}

	/** The drawing the sheet's pictures and shapes are added to. */
	public com.selnotia.picture.Drawing getSheetContext() {
		return getDrawingData();
	}

	public boolean hasExtension() {
		return extension != null && !extension.isEmpty();
	}

	/** The drawing data of the sheet's future record, kept as it was read. */
	public DrawingGroup getExtension() {
		return extension;
	}

	public void setExtension(DrawingGroup extension) {
		this.extension = extension;
	}

	/** The frame of a chart drawn on a sheet takes the chart's state before it is written. */
	public static void attach(com.selnotia.picture.ChartFrame frame) {
		if (frame != null)
			frame.prepare();
	}

	/**
	 * The ranges of the sheet's auto filter into list: the cells its _FilterDatabase name refers
	 * to; none when the sheet has no such name.
	 */
	public void getFilterRanges(RangeList list) {
		list.clear();
		if (book == null)
			return;
		BookName name = book.findName("_FilterDatabase", book.indexOf(this));
		if (name == null || name.getSheetIndex() < 0 || !(name.getFormula() instanceof com.selnotia.formula.AddinState))
			return;
		Object r = book.getTokenVisitor().evaluate((com.selnotia.formula.AddinState) name.getFormula(), this, 0, 0, false);
		if (r instanceof com.selnotia.formula.CellRange) {
			com.selnotia.formula.CellRange range = (com.selnotia.formula.CellRange) r;
			list.add(new CellRange2(range.firstRow, range.firstCol, range.lastRow, range.lastCol));
			list.sheet = this;
		}
	}

	private RangeBinding.Collection bindings;

	/** The bindings set on the sheet's cells (RangeBinding.setRange). */
	public RangeBinding.Collection getBindings() {
		if (bindings == null)
			bindings = new RangeBinding.Collection();
		return bindings;
	}

	/** The auto filter of the sheet, or null when it has none. */
	public SheetFilter getAutoFilter() {
		return autoFilter;
	}

	public void setAutoFilter(SheetFilter filter) {
		autoFilter = filter;
	}

	public boolean hasAutoFilter() {
		return getAutoFilter() != null;
	}

	/** The colour of the sheet's tab; index 0 for none. */
	public com.selnotia.draw.RGBColor getTabColor() {
		return tabColor;
	}

	public void setTabColor(com.selnotia.draw.RGBColor color) {
		tabColor = color != null ? color : new com.selnotia.draw.RGBColor(0);
	}

	/** The SHEETEXT record read with the sheet, kept as it was; null when none was read. */
	public byte[] getExtensionData() {
		return extensionData;
	}

	public void setExtensionData(byte[] data) {
		extensionData = data;
	}

	// ---- protection and locking

	public boolean isProtected() {
		return protectedSheet;
	}

	/** True unless the sheet is protected and forbids the action (one bit of protectionFlags). */
	public boolean isAllowed(int action) {
		return !protectedSheet || (protectionFlags & action) != 0;
	}

	/** A cell can't be changed on a protected sheet when its format locks it. */
	public boolean isCellLocked(int row, int col) {
		if (!protectedSheet)
			return false;
		CellRecord cell = getCell(row, col);
		CellFormat f = cell != null ? cell.format : cellFormat(row, col);
		return f == null || f.isLocked();
	}

	/** Holds changes back from the views until the matching unlock. */
	public void lock() {
		lockCount++;
	}

	public void unlock() {
		if (lockCount > 0)
			lockCount--;
		if (lockCount == 0 && pendingRepaint)
			repaint(false, true);
	}

	public boolean isLocked() {
		return lockCount > 0;
	}

	// ---- the auto filter of the cells, the form controls on them, copies between ranges

	private com.selnotia.rangeops.Selection selection;
	private ControlList controls;
	private LinkTable linkTable;
	private boolean pendingRepaint;
	private int lastAction;
	private String lastActionText;

	/**
	 * The auto filter of the sheet's cells (its column filters with their drop-downs), made when
	 * first asked for; the sheet model gives the one its filter manager keeps.
	 */
	public com.selnotia.rangeops.Selection getSelection() {
		if (selection == null)
			selection = new com.selnotia.rangeops.Selection(this);
		return selection;
	}

	/** The form controls the sheet puts on its cells (auto filter and pivot field drop-downs). */
	public ControlList getOwner() {
		if (controls == null)
			controls = new ControlList(this);
		return controls;
	}

	/** The form controls of the sheet, as the objects controls are added to. */
	public ControlList getObjects() {
		return getOwner();
	}

	/** The links of the sheet's form controls to its cells. */
	public LinkTable getLinkTable() {
		if (linkTable == null)
			linkTable = new LinkTable(this);
		return linkTable;
	}

	/**
	 * Sets range to the list whose header row is row, in the columns of range: down to the last
	 * row of range, and on through the rows below that hold a value in those columns, up to the
	 * first row that holds none.
	 */
	public void getDataRange(CellRange2 range, int row) {
		int col1 = range.getFirstCol(), col2 = range.getLastCol();
		int last = Math.max(row, range.getLastRow());
		while (last < MAX_ROW && hasValueIn(last + 1, col1, col2))
			last++;
		range.setRange(row, col1, last, col2);
	}

	/** True when a cell of the row between col1 and col2 holds a value. */
	private boolean hasValueIn(int row, int col1, int col2) {
		RowCells r = getRow(row);
		if (r == null || r.isEmpty())
			return false;
		for (int c = Math.max(col1, r.getFirstCol()); c <= col2 && c <= r.getLastCol(); c++) {
			CellRecord cell = r.getCell(c);
			if (cell != null && !cell.isEmpty())
				return true;
		}
		return false;
	}

	/**
	 * Tells what shows the sheet that its cells changed: the bindings on them (the views' and the
	 * controls') read them again. With drawing the objects of its drawing are marked changed too.
	 * Unless now, a locked sheet holds the notice until it is unlocked.
	 */
	public void repaint(boolean drawing, boolean now) {
		if (drawing && getDrawingData() != null)
			getDrawingData().setModified();
		if (!now && isLocked()) {
			pendingRepaint = true;
			return;
		}
		pendingRepaint = false;
		getBindings().fireChanged();
	}

	/**
	 * Records an action done on the sheet with its argument (the reference it was done on), for
	 * what reports them (action 13: a range outside the sheet's auto filter).
	 */
	public void recordAction(int action, String text) {
		lastAction = action;
		lastActionText = text;
	}

	/** The last action recorded, 0 for none. */
	public int getLastAction() {
		return lastAction;
	}

	public String getLastActionText() {
		return lastActionText;
	}

	/**
	 * Copies the cells of srcRange of srcSheet into range of this sheet (dstSheet, when given, is
	 * this sheet). type says what is copied: bit 1 formulas (moved with the cells), bit 2 values
	 * (a formula cell gives its result when formulas aren't copied), bit 4 formats (within one
	 * book). An empty source cell empties its target when values or formulas are copied. how,
	 * hRange and linked are the paste options of a paste, which the sheet model's paste takes;
	 * a copy between ranges copies cell by cell, from the last cell back when the ranges overlap
	 * downwards or to the right.
	 */
	public void copyRange(CellRange2 range, SheetData srcSheet, CellRange2 srcRange, SheetData dstSheet, short how,
			boolean hRange, short type, boolean linked) throws com.selnotia.util.XlsException {
		if (srcSheet == null)
			srcSheet = this;
		int rows = Math.min(range.getRowCount(), srcRange.getRowCount());
		int cols = Math.min(range.getLastCol() - range.getFirstCol(), srcRange.getLastCol() - srcRange.getFirstCol()) + 1;
		int dr = range.getFirstRow() - srcRange.getFirstRow(), dc = range.getFirstCol() - srcRange.getFirstCol();
		boolean backwards = srcSheet == this && (dr > 0 || dr == 0 && dc > 0);
		for (int i = 0; i < rows; i++) {
			int r = backwards ? rows - 1 - i : i;
			for (int j = 0; j < cols; j++) {
				int c = backwards ? cols - 1 - j : j;
				copyCell(srcSheet, srcRange.getFirstRow() + r, srcRange.getFirstCol() + c, range.getFirstRow() + r,
						range.getFirstCol() + c, type);
			}
		}
	}

	private void copyCell(SheetData srcSheet, int srcRow, int srcCol, int row, int col, short type) {
		CellRecord src = srcSheet.getCell(srcRow, srcCol);
		boolean content = (type & 3) != 0;
		boolean formats = (type & 4) != 0 && srcSheet.book == book;
		if (src == null || src.isEmpty() && !src.isFormula()) {
			CellRecord cell = getCell(row, col);
			if (cell != null && content)
				cell.setEmpty();
			if (cell != null && formats)
				cell.format = src != null ? src.format : cellFormat(row, col);
			return;
		}
		CellRecord cell = createCell(row, col);
		if ((type & 1) != 0 && src.isFormula() && src.getFormula() instanceof com.selnotia.formula.AddinState
				&& srcSheet.book != null && book != null) {
			String text = srcSheet.book.getTokenVisitor().toText((com.selnotia.formula.AddinState) src.getFormula(), row, col);
			setFormula(row, col, text);
			cell = getCell(row, col);
			cell.assign(src);
		}
		else if (content) {
			cell.assign(src);
			cell.flags &= ~CellRecord.FORMULA;
		}
		if (formats)
			cell.format = src.format;
	}

	/**
	 * Clears the cells from row1, col1 to row2, col2: with bit 1 or 2 of type their values and
	 * formulas, with bit 4 their formats. undo, options and force are the options of the sheet
	 * model's clear, which keeps undo and protection; here the cells are cleared as they are.
	 */
	public void clear(int row1, int col1, int row2, int col2, boolean undo, short options, short type, boolean force)
			throws com.selnotia.util.XlsException {
		short mode = (short) (((type & 3) != 0 ? 1 : 0) | ((type & 4) != 0 ? 2 : 0));
		clearRange(row1, col1, row2, col2, mode);
	}
}
