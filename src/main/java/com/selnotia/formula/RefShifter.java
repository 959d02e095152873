package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.RowCells;
import com.selnotia.biff.SheetData;

/**
 * Keeps the formulas of a book right when a block of cells of one of its sheets moves (rows or
 * columns inserted or deleted, cells cut and pasted). The cells have moved already; a formula
 * cell still knows where it stood (its row and col), so that:
 * <ul>
 * <li>with adjust, every reference to a cell of the moved block follows it, an area reaching into
 * the cells the block moved over (deleted ones) is cut back to the cells that remain, and a
 * reference to none but those cells becomes #REF!;</li>
 * <li>a relative reference, kept as an offset from its cell, is written from the place its cell
 * stands now, so that it still means the cell it meant;</li>
 * <li>each formula cell learns where it stands now.</li>
 * </ul>
 * Without adjust no reference follows the moved cells: each keeps naming the cells it named.
 */
public final class RefShifter {

	private static final int ROW_MASK = 0xfffff;
	private static final int COL_MASK = 0x3fff;
	private static final int MAX_ROW = 1048575;
	private static final int MAX_COL = 16383;

	private final BiffBook book;
	private final int sheetIndex;
	private final int r1, c1, r2, c2, dr, dc;
	private final int[] corner = new int[4];
	private final boolean adjust;

	private RefShifter(BiffBook book, int sheetIndex, int r1, int c1, int r2, int c2, int dr, int dc, boolean adjust) {
		this.book = book;
		this.sheetIndex = sheetIndex;
		this.r1 = Math.max(0, r1);
		this.c1 = Math.max(0, c1);
		this.r2 = Math.min(MAX_ROW, r2);
		this.c2 = Math.min(MAX_COL, c2);
		this.dr = dr;
		this.dc = dc;
		this.adjust = adjust;
	}

	/**
	 * The block r1..r2, c1..c2 of sheet moved by dr rows and dc columns; the formulas of the book
	 * are brought in line (see the class).
	 */
	public static void shift(BiffBook book, SheetData sheet, int r1, int c1, int r2, int c2, int dr, int dc,
			boolean adjust) {
		if (book == null)
			return;
		RefShifter shifter = new RefShifter(book, book.indexOf(sheet), r1, c1, r2, c2, dr, dc, adjust);
		// the cells of an array formula share its tokens, which are offsets from its first cell
		java.util.Set<AddinState> arrays = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
		for (int s = 0; s < book.getSheetCount(); s++) {
			SheetData data = book.getSheet(s);
			int lastRow = data.getLastRow();
			for (int r = 0; r <= lastRow; r++) {
				RowCells row = data.getRow(r);
				if (row == null)
					continue;
				for (int c = row.getFirstCol(); c >= 0 && c <= row.getLastCol(); c++) {
					CellRecord cell = row.getCell(c);
					if (!(cell instanceof FormulaCell))
						continue;
					FormulaCell f = (FormulaCell) cell;
					AddinState state = f.state;
					if (state != null && state.isArrayFormula()) {
						// moved once, to its first cell now (the first of its cells met), with its range
						if (!arrays.add(state)) {
							f.row = r;
							f.col = (short) c;
							continue;
						}
						int rows = state.getLastRow() - state.getFirstRow(), cols = state.getLastCol() - state.getFirstCol();
						for (FormulaToken t = state.firstToken; t != null; t = t.next)
							if (shifter.adjust(t, s, state.getFirstRow(), state.getFirstCol(), r, c))
								refError(state, t);
						state.setBounds(null, r, c, r + rows, c + cols);
					} else if (state != null)
						for (FormulaToken t = state.firstToken; t != null; t = t.next)
							if (shifter.adjust(t, s, f.row, f.col, r, c))
								refError(state, t);
					f.row = r;
					f.col = (short) c;
				}
			}
		}
		// The rules of the sheet follow their cells: the ranges of its validations and conditional
		// formats as areas do (a range whose cells were all deleted goes, then a rule left without
		// ranges); the formulas of the rules of every sheet, kept for the first cell of the first
		// range, as that cell's.
		for (int s = 0; s < book.getSheetCount(); s++) {
			SheetData data = book.getSheet(s);
			for (int i = 0; i < data.getValidationCount(); i++) {
				com.selnotia.biff.ValidationRecord v = data.getValidation(i);
				CellRange2[] ranges = new CellRange2[data == sheet ? v.getRangeCount() : 0];
				for (int k = 0; k < ranges.length; k++)
					ranges[k] = new CellRange2(v.getRange(k));
				for (CellRange2 r : ranges)
					v.removeRange(r);
				for (CellRange2 r : shifter.move(ranges))
					v.addRange(r);
				if (v.getRangeCount() > 0)
					shifter.rebase(s, v.getRange(0), v.formula1, v.formula2);
			}
			for (int i = 0; i < data.getConditionalFormatCount(); i++) {
				com.selnotia.biff.ConditionalFormat f = data.getConditionalFormat(i);
				CellRange2[] ranges = new CellRange2[data == sheet ? f.getRangeCount() : 0];
				for (int k = 0; k < ranges.length; k++)
					ranges[k] = f.getRangeAt(k);
				for (CellRange2 r : ranges)
					f.includeRange(r, false);
				for (CellRange2 r : shifter.move(ranges))
					f.includeRange(r, true);
				for (int k = 0; f.getRangeCount() > 0 && k < f.getConditionCount(); k++) {
					com.selnotia.biff.FormatCondition c = f.getCondition(k);
					shifter.rebase(s, f.getRangeAt(0), c.operand1 != null ? c.operand1.expression : null,
							c.operand2 != null ? c.operand2.expression : null);
				}
			}
		}
		sheet.dropEmptyRules();
		// So do the ranges of the sheet that pivot caches read (growing with rows inserted among
		// them), and the pivot tables on it, laid out again from where they went when next shown.
		com.selnotia.sheet.Workbook pivots = book instanceof com.selnotia.sheet.Workbook ? (com.selnotia.sheet.Workbook) book : null;
		for (int i = 0; pivots != null && i < pivots.getPivotCacheCount(); i++) {
			Object source = pivots.getPivotCache(i) != null ? pivots.getPivotCache(i).getContent() : null;
			if (source instanceof com.selnotia.sheet.FormulaContent && ((com.selnotia.sheet.FormulaContent) source).getSheet() == sheet)
				for (CellRange2 r : shifter.move(new CellRange2[] { ((com.selnotia.sheet.FormulaContent) source).getRange() }))
					((com.selnotia.sheet.FormulaContent) source).getRange().copyFrom(r);
		}
		for (int i = 0; sheet instanceof com.selnotia.sheet.SheetModel && i < ((com.selnotia.sheet.SheetModel) sheet).getPivotRangeCount(); i++) {
			com.selnotia.pivot.SheetImpl table = ((com.selnotia.sheet.SheetModel) sheet).findPivotRange(i);
			for (CellRange2 r : shifter.move(new CellRange2[] { table.getLocation() }))
				table.setSourceRange(new com.selnotia.sheet.CellSpan(r));
		}
		// So do its tables (a table moved is written from its new range, not as it was read), those
		// that keep their columns.
		for (int i = 0; sheet instanceof com.selnotia.sheet.SheetModel && i < ((com.selnotia.sheet.SheetModel) sheet).getTables().getTableCount(); i++) {
			com.selnotia.sheet.SheetTable table = (com.selnotia.sheet.SheetTable) ((com.selnotia.sheet.SheetModel) sheet).getTables().getTable(i);
			for (CellRange2 r : shifter.move(new CellRange2[] { table.getRange() }))
				if (!r.equals(table.getRange()) && r.getLastCol() - r.getFirstCol() == table.getRange().getLastCol() - table.getRange().getFirstCol())
					table.setRange(new com.selnotia.sheet.CellRange(r, (com.selnotia.sheet.SheetModel) sheet));
		}
		// The defined names of the book follow the cells too (their references to sheets).
		if (adjust)
			for (int i = 0; i < book.getNameCount(); i++) {
				com.selnotia.biff.BookName name = book.getName(i);
				Object formula = name != null ? name.getFormula() : null;
				if (formula instanceof AddinState)
					for (FormulaToken t = ((AddinState) formula).firstToken; t != null; t = t.next)
						if (!relative(t) && shifter.adjust(t, -1, 0, 0, 0, 0))
							refError((AddinState) formula, t);
			}
		// So do the series of its charts, whose formulas are kept as text: read into tokens (for A1
		// of the chart's sheet), moved as a name's are, and written back.
		for (int s = 0; adjust && s < book.getSheetCount(); s++)
			for (com.selnotia.biff.Book chart : BiffBook.chartsOf(book.getSheet(s))) {
				AddinState[] refs = chart.getSeriesWriter().readRefs();
				for (AddinState f : refs)
					for (FormulaToken t = f != null ? f.firstToken : null; t != null; t = t.next)
						if (shifter.adjust(t, s, 0, 0, 0, 0))
							refError(f, t);
				chart.getSeriesWriter().writeRefs(refs);
			}
		// So do the cells its form controls are linked to and list.
		for (int s = 0; adjust && s < book.getSheetCount(); s++)
			for (com.selnotia.picture.DrawObject o = book.getSheet(s).getDrawingData() != null
					? book.getSheet(s).getDrawingData().getObjects().first() : null; o != null; o = o.next())
				if (o.getShape().header != null && o.getShape().header.control != null)
					for (com.selnotia.biff.Evaluation f : new com.selnotia.biff.Evaluation[] {
							o.getShape().header.control.getData().getLinkFormula(), o.getShape().header.control.getData().getRangeFormula() })
						for (FormulaToken t = f instanceof AddinState ? ((AddinState) f).firstToken : null; t != null; t = t.next)
							if (shifter.adjust(t, s, 0, 0, 0, 0))
								refError((AddinState) f, t);
	}

	/** The ranges of a rule where their cells went; those whose cells were all deleted are left out. */
	private java.util.List<CellRange2> move(CellRange2[] ranges) {
		java.util.List<CellRange2> moved = new java.util.ArrayList<CellRange2>();
		for (CellRange2 r : ranges) {
			corner[0] = r.getFirstRow();
			corner[1] = r.getFirstCol();
			corner[2] = r.getLastRow();
			corner[3] = r.getLastCol();
			if (deleted(corner[0], corner[1], corner[2], corner[3]))
				continue;
			moveCorners(true);
			moved.add(new CellRange2(corner[0], corner[1], corner[2], corner[3]));
		}
		return moved;
	}

	/**
	 * The formulas of a rule of sheet s, kept for its first cell, kept for the place first stands
	 * now: its references follow the cells as a cell's formula's do, seen from where that cell stood.
	 */
	private void rebase(int s, CellRange2 first, com.selnotia.biff.Evaluation... formulas) {
		int row = first.getFirstRow(), col = first.getFirstCol();
		boolean moved = s == sheetIndex && inBlock(row - dr, col - dc);
		for (com.selnotia.biff.Evaluation f : formulas)
			if (f instanceof AddinState)
				for (FormulaToken t = ((AddinState) f).firstToken; t != null; t = t.next)
					if (adjust(t, s, moved ? row - dr : row, moved ? col - dc : col, row, col))
						refError((AddinState) f, t);
	}

	/** A relative reference of a name is an offset from the cell that uses it: no place of its own moves. */
	private static boolean relative(FormulaToken t) {
		return t.isFirstRowRelative() || t.isFirstColRelative() || t.isLastRowRelative() || t.isLastColRelative();
	}

	/** A reference whose cells were all deleted becomes the #REF! error in its formula. */
	private static void refError(AddinState state, FormulaToken t) {
		com.selnotia.util.MatrixCell error = new com.selnotia.util.MatrixCell();
		error.setError(4);
		FormulaToken e = new ConstantToken(error, t.position);
		e.next = t.next;
		if (state.firstToken == t)
			state.firstToken = e;
		for (FormulaToken u = state.firstToken; u != null; u = u.next)
			u.replaceToken(t, e);
	}

	/**
	 * The token of a formula on sheet s, whose cell stood at oldRow, oldCol and stands at newRow,
	 * newCol; true when all its cells were deleted.
	 */
	private boolean adjust(FormulaToken t, int s, int oldRow, int oldCol, int newRow, int newCol) {
		if (!(t instanceof CellRef || t instanceof AreaRef || t instanceof Cell3DRef || t instanceof Area3DRef))
			return false;
		boolean area = t instanceof AreaRef || t instanceof Area3DRef;
		int fr = abs(t.getFirstRow(), t.isFirstRowRelative(), oldRow, ROW_MASK);
		int fc = abs(t.getFirstCol(), t.isFirstColRelative(), oldCol, COL_MASK);
		int lr = area ? abs(t.getLastRow(), t.isLastRowRelative(), oldRow, ROW_MASK) : fr;
		int lc = area ? abs(t.getLastCol(), t.isLastColRelative(), oldCol, COL_MASK) : fc;
		if (adjust && refersToShiftedSheet(t, s)) {
			if (deleted(fr, fc, lr, lc))
				return true;
			corner[0] = fr;
			corner[1] = fc;
			corner[2] = lr;
			corner[3] = lc;
			moveCorners(area);
			fr = corner[0];
			fc = corner[1];
			lr = corner[2];
			lc = corner[3];
		}
		t.setFirstRow(rel(fr, t.isFirstRowRelative(), newRow, ROW_MASK));
		t.setFirstCol(rel(fc, t.isFirstColRelative(), newCol, COL_MASK));
		if (area) {
			t.setLastRow(rel(lr, t.isLastRowRelative(), newRow, ROW_MASK));
			t.setLastCol(rel(lc, t.isLastColRelative(), newCol, COL_MASK));
		}
		return false;
	}

	private boolean refersToShiftedSheet(FormulaToken t, int s) {
		if (t instanceof RefToken) {
			RangeRef ref = ((RefToken) t).rangeRef;
			// a span of sheets (Sheet1:Sheet3!A1) stays: the cells move on one of its sheets only
			return ref != null && ref.sheet != null && ref.sheet.book == book && ref.startIndex == sheetIndex
					&& sheetIndex == ref.endIndex;
		}
		return s == sheetIndex;
	}

	/**
	 * Corners in the moved block move with it. In an area, a corner on the cells the block moved
	 * over (deleted cells) is pulled back to the cells that remain.
	 */
	private void moveCorners(boolean area) {
		// An area reaching past the sides of the block, or over all the rows (columns) it moves
		// along, stays.
		if (area && (dr != 0 && (corner[1] < c1 || corner[3] > c2 || corner[0] == 0 && corner[2] == MAX_ROW)
				|| dc != 0 && (corner[0] < r1 || corner[2] > r2 || corner[1] == 0 && corner[3] == MAX_COL)))
			return;
		boolean firstIn = inBlock(corner[0], corner[1]);
		boolean lastIn = inBlock(corner[2], corner[3]);
		if (firstIn) {
			corner[0] += dr;
			corner[1] += dc;
		}
		if (lastIn) {
			// the end of the sheet stays the end
			corner[2] = Math.min(corner[2] + dr, MAX_ROW);
			corner[3] = Math.min(corner[3] + dc, MAX_COL);
		}
		if (!area)
			return;
		// The cells moved over lie before the block along the axis it moved back on.
		if (dr < 0 && corner[1] >= c1 && corner[3] <= c2) {
			int gone1 = r1 + dr, gone2 = r1 - 1;
			if (!firstIn && corner[0] >= gone1 && corner[0] <= gone2)
				corner[0] = lastIn || corner[2] > gone2 ? gone1 : corner[0];
			if (!lastIn && corner[2] >= gone1 && corner[2] <= gone2)
				corner[2] = gone1 - 1;
		}
		if (dc < 0 && corner[0] >= r1 && corner[2] <= r2) {
			int gone1 = c1 + dc, gone2 = c1 - 1;
			if (!firstIn && corner[1] >= gone1 && corner[1] <= gone2)
				corner[1] = lastIn || corner[3] > gone2 ? gone1 : corner[1];
			if (!lastIn && corner[3] >= gone1 && corner[3] <= gone2)
				corner[3] = gone1 - 1;
		}
	}

	/** All the cells fr..lr, fc..lc lie among those the block moved over (deleted cells). */
	private boolean deleted(int fr, int fc, int lr, int lc) {
		return dr < 0 && fc >= c1 && lc <= c2 && fr >= r1 + dr && lr < r1
				|| dc < 0 && fr >= r1 && lr <= r2 && fc >= c1 + dc && lc < c1;
	}

	private boolean inBlock(int row, int col) {
		return row >= r1 && row <= r2 && col >= c1 && col <= c2;
	}

	private static int abs(int value, boolean relative, int base, int mask) {
		return relative ? (value + base) & mask : value;
	}

	private static int rel(int value, boolean relative, int base, int mask) {
		return relative ? (value - base) & mask : value;
	}
}
