/*
 * Builds, for the visible block of sheet rows and columns a view draws, a row-major int array of
 * per-cell bit flags and a cache of per-row render data, and asks the DrawingContainer to repaint
 * what changed since the last build. updateBorders drives each build: it resets every flag and
 * marks pivot-range cells. It then lets applyBorders OR in range edge bits and row and column
 * header bits, marks the active cell, refills each row's CellRenderInfo and finds cells outside
 * the block whose text may overflow into it. The previous range sets, active cell, selection modes
 * and pivot sheet stay in fields between calls, so only differences trigger repaints. The small
 * accessors read the flags of the last updateBorders call and hold only for that row and column
 * block.
 */
package com.selnotia.sheet;

import java.util.Arrays;

/**
 * Per-cell selection border, header and highlight flags for a block of visible cells,
 * together with the cached render information of each visible row.
 */
public class CellBorderMap
{
	/**
	 * Row-major bits per visible cell, indexed r * columnCount + c: 0x1 to 0x10 range edges, 0x20
	 * secondary range, 0x40/0x80 row header state in each row's first cell, 0x100/0x200 column
	 * header state in the first row, 0x400 formulas shown, 0x800 active cell, 0x1000 pivot range.
	 * It only grows, so it can be longer than the block.
	 */
	int[] flags;
	int columnCount;
	/**
	 * One entry per visible row, reused by position across updates; grown but never shrunk.
	 */
	RowRenderInfo[] cellSlots;
	/**
	 * Bit 2 is set when sheet selection mode is on or a primary range reports isEntireSheet.
	 */
	int renderFlags;
	/**
	 * Row, column and sheet selection modes seen at the last update; a change repaints the visible
	 * rows, the visible columns or everything.
	 */
	boolean cachedOptionS;
	boolean cachedOptionR;
	boolean cachedOptionT;
	SheetCalc horizontalBorders;
	/**
	 * Ranges stored by the previous primary pass, compared with the new ones to find what to
	 * repaint.
	 */
	SheetCalc verticalBorders;
	/**
	 * Plays the role of verticalBorders for the secondary pass.
	 */
	SheetCalc pivotBorders;
	/**
	 * Range counts returned by the two applyBorders passes.
	 */
	int primaryCount;
	int secondaryCount;
	/**
	 * Active cell at the last update; -1 until the first one.
	 */
	int activeRow = -1;
	int activeCol = -1;
	/**
	 * Scratch rectangle reused for the union of a new and an old range.
	 */
	CellRect dirtyRect = new CellRect();
	/**
	 * Pivot sheet whose range was repainted last, so a change repaints both the old and the new
	 * area.
	 */
	com.selnotia.sheet.pivot.PivotSheet lastRegion = null;

	final boolean isMarked(int r, int c)
	{
		// Bit 0x400 is the showFormulas flag that updateBorders writes into every cell.
		return (flags[r * columnCount + c] & 0x400) != 0;
	}

	final int getBorderStyle(int r, int c, boolean useTmp)
	{
		// With useTmp the active cell (bit 0x800) reports 0; otherwise the low six bits, edge bits
		// plus the secondary bit 0x20, are returned.
		int flag = flags[r * columnCount + c];
		if (useTmp && (flag & 0x800) != 0)
			return 0;
		return flags[r * columnCount + c] & 0x3f;
	}

	final boolean isHighlighted(int r, int c)
	{
		return (flags[r * columnCount + c] & 0x1000) != 0;
	}

	final int getColBorder(int c)
	{
		// Column header state sits only in the first row's entries: 0 none, 1 a range covers part
		// of the column, 2 an entire-column range or column selection mode.
		return (flags[c] & 0x300) >>> 8;
	}

	final int getRowBorder(int r)
	{
		// Row header state sits in each row's first entry, with the same 0, 1 and 2 meanings as
		// for columns.
		return (flags[r * columnCount] & 0xc0) >>> 6;
	}

	/**
	 * ORs the edge bits of every range that reaches the visible block into flags, repaints where
	 * these ranges differ from the set stored by the previous call, then stores them; returns the
	 * range count. secondary picks the stored set, adds bit 0x20 and skips header bits.
	 */
	private int applyBorders(SheetCalc ranges, int rowCount, int[] rowIndexes, int colCount, int[] colIndexes, boolean secondary, DrawingContainer container)
	{
		byte secondaryBit = (byte) (secondary ? 0x20 : 0);
		SheetCalc previous = secondary ? pivotBorders : verticalBorders;
		int count = ranges.getCount();
		// Ranges run from last to first; a range missing both the visible rows and the visible
		// columns is skipped.
		for (int j = count; j-- > 0;)
		{
			RangeArea2 range = ranges.getArea(j);
			if (range.isEntireSheet())
			{
				if (!secondary)
					renderFlags |= 2;
			}

			// The overlap tests read only the first and last visible indexes, so rowIndexes and
			// colIndexes must be ascending; given that, they also make the leading scans below
			// stop inside the arrays.
			boolean inRows = (rowCount > 0) && (range.getFirstRow() <= rowIndexes[rowCount - 1]) && (range.getLastRow() >= rowIndexes[0]);
			boolean inCols = (colCount > 0) && (range.getFirstCol() <= colIndexes[colCount - 1]) && (range.getLastCol() >= colIndexes[0]);
			if ((!inRows) && (!inCols))
			{
				continue;
			}
			int diff = 0;
			int lastCol = -1;
			if (inCols)
			{
				// diff becomes the first visible column at or after the range start and lastCol
				// the last one inside it; lastCol < diff when the range falls between visible
				// columns.
				for (; colIndexes[diff] < range.getFirstCol(); diff++)
					;
				lastCol = diff - 1;
				for (int c = diff; (c < colCount) && (colIndexes[c] <= range.getLastCol()); c++)
				{
					lastCol++;
				}
				// Because ?: binds loosest, flg is 0 for secondary ranges and 0x200 or 0x100
				// otherwise.
				int flg = secondary ? 0 : (range.isEntireColumn() ? 2 : 1) << 8;
				for (int c = diff; c <= lastCol; c++)
				{
					flags[c] |= flg;
				}
			}
			int firstRow = 0;
			int lastRow = -1;
			if (inRows)
			{
				for (; rowIndexes[firstRow] < range.getFirstRow(); firstRow++)
					;
				lastRow = firstRow - 1;
				for (int r = firstRow; (r < rowCount) && (rowIndexes[r] <= range.getLastRow()); r++)
				{
					lastRow++;
				}
				int flg = secondary ? 0 : (range.isEntireRow() ? 2 : 1) << 6;
				for (int r = firstRow; r <= lastRow; r++)
				{
					flags[(r * colCount)] |= flg;
				}
			}
			// Cell bits need the range to overlap both the visible rows and the visible columns.
			if ((!inRows) || (!inCols) || (lastRow < firstRow) || (lastCol < diff))
				continue;
			// 0x1 marks a covered cell; 0x10 is added unless the cell is in the range's last
			// column, 0x4 unless in its first column, 0x8 unless in its last row, 0x2 unless in
			// its first row. Where the block's edge cuts the range, edge cells keep those inner
			// bits.
			if (range.getFirstRow() == range.getLastRow())
			{
				if (range.getFirstCol() == range.getLastCol())
				{
					flags[(firstRow * colCount + diff)] |= 0x1 | secondaryBit;
					continue;
				}
				// A cell drops 0x4 only when it really is the range's first column; diff and
				// lastCol are then narrowed so the loop fills only the middle.
				if (colIndexes[diff] == range.getFirstCol())
				{
					flags[(firstRow * colCount + diff++)] |= 0x11 | secondaryBit;
				}
				if (colIndexes[lastCol] == range.getLastCol())
				{
					flags[(firstRow * colCount + lastCol--)] |= 0x5 | secondaryBit;
				}
				for (int c = diff; c <= lastCol; c++)
				{
					flags[(firstRow * colCount + c)] |= 0x15 | secondaryBit;
				}
				continue;
			}
			if (range.getFirstCol() == range.getLastCol())
			{
				if (rowIndexes[firstRow] == range.getFirstRow())
				{
					flags[(firstRow++ * colCount + diff)] |= 0x9 | secondaryBit;
				}
				if (rowIndexes[lastRow] == range.getLastRow())
				{
					flags[(lastRow-- * colCount + diff)] |= 0x3 | secondaryBit;
				}
				for (int r = firstRow; r <= lastRow; r++)
				{
					flags[(r * colCount + diff)] |= 0xb | secondaryBit;
				}
			}
			else
			{
				// Example: rows 3-5 and columns 2-4, all visible, give (3,2) 0x11|8 = 0x19, (4,2)
				// 0x1b, (3,3) 0x1d, (5,4) 0x5|2 = 0x7 and (4,3) 0x1f.
				if (colIndexes[diff] == range.getFirstCol())
				{
					for (int r = firstRow; r <= lastRow; r++)
					{
						int rowNum = rowIndexes[r];
						flags[(r * colCount + diff)] |= 0x11
								| (rowNum != range.getFirstRow() ? 2 : 0) | (rowNum != range.getLastRow() ? 8 : 0) | secondaryBit;
					}
					diff++;
				}
				if (colIndexes[lastCol] == range.getLastCol())
				{
					for (int r = firstRow; r <= lastRow; r++)
					{
						int rowNum = rowIndexes[r];
						flags[(r * colCount + lastCol)] |= 0x5
								| (rowNum != range.getFirstRow() ? 2 : 0) | (rowNum != range.getLastRow() ? 8 : 0) | secondaryBit;
					}
					lastCol--;
				}
				if (rowIndexes[firstRow] == range.getFirstRow())
				{
					for (int c = diff; c <= lastCol; c++)
					{
						flags[(firstRow * colCount + c)] |= 0x1d | secondaryBit;
					}
					firstRow++;
				}
				if (rowIndexes[lastRow] == range.getLastRow())
				{
					for (int c = diff; c <= lastCol; c++)
					{
						flags[(lastRow * colCount + c)] |= 0x17 | secondaryBit;
					}
					lastRow--;
				}
				for (int r = firstRow; r <= lastRow; r++)
					for (int c = diff; c <= lastCol; c++)
					{
						flags[(r * colCount + c)] |= 0x1f | secondaryBit;
					}
			}
		}

		// Repaint where the ranges differ from the previously applied ones
		int min = Math.min(ranges.getCount(), previous.getCount());
		for (int j = 0; j < min; j++)
		{
			RangeArea2 range = ranges.getArea(j);
			RangeArea2 old = previous.getArea(j);
			// Ranges are paired by position. An overlapping pair repaints strips of its union
			// where edges moved, plus the union's headers. A disjoint pair repaints both ranges
			// and their headers.
			if (!range.isSame(old))
			{
				if (range.intersects(old.getFirstRow(), old.getFirstCol(), old.getLastRow(), old.getLastCol()))
				{
					dirtyRect.setUnion(range, old);
					if (range.getFirstRow() != old.getFirstRow())
					{
						container.repaintRange(dirtyRect.getFirstRow(), dirtyRect.getFirstCol(),
								Math.max(range.getFirstRow(), old.getFirstRow()) - 1, dirtyRect.getLastCol(), true, true);
					}
					if (range.getFirstCol() != old.getFirstCol())
					{
						container.repaintRange(dirtyRect.getFirstRow(), dirtyRect.getFirstCol(), dirtyRect.getLastRow(),
								Math.max(range.getFirstCol(), old.getLastCol()) - 1, true, true);
					}
					if (range.getLastRow() != old.getLastRow())
					{
						container.repaintRange(Math.min(range.getLastRow(), old.getLastRow()) + 1, dirtyRect.getFirstCol(),
								dirtyRect.getLastRow(), dirtyRect.getLastCol(), true, true);
					}
					if (range.getLastCol() != old.getLastCol())
					{
						container.repaintRange(dirtyRect.getFirstRow(), Math.min(range.getLastCol(), old.getLastCol()) + 1,
								dirtyRect.getLastRow(), dirtyRect.getLastCol(), true, true);
					}
					container.repaintRows(dirtyRect.getFirstRow(), dirtyRect.getLastRow());
					container.repaintColumns(dirtyRect.getFirstCol(), dirtyRect.getLastCol());
				}
				else
				{
					container.repaintRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), true, true);
					container.repaintRows(range.getFirstRow(), range.getLastRow());
					container.repaintColumns(range.getFirstCol(), range.getLastCol());
					container.repaintRange(old.getFirstRow(), old.getFirstCol(), old.getLastRow(), old.getLastCol(), true, true);
					container.repaintRows(old.getFirstRow(), old.getLastRow());
					container.repaintColumns(old.getFirstCol(), old.getLastCol());
				}
			}
		}
		// Ranges past the shorter set's count exist on one side only, so they are repainted whole.
		if (previous.getCount() != ranges.getCount())
		{
			SheetCalc larger = previous.getCount() <= ranges.getCount() ? ranges : previous;
			for (int j = larger.getCount(); j-- > min;)
			{
				RangeArea2 range = larger.getArea(j);
				container.repaintRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), true, true);
				container.repaintRows(range.getFirstRow(), range.getLastRow());
				container.repaintColumns(range.getFirstCol(), range.getLastCol());
			}
			// When exactly one range was stored before, the four edges of the first range of the
			// larger set are repainted as well.
			if (previous.getCount() == 1)
			{
				RangeArea2 range = larger.getArea(0);
				container.repaintRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getFirstCol(), true, true);
				if (range.getColumnCount() > 1)
				{
					container.repaintRange(range.getFirstRow(), range.getLastCol(), range.getLastRow(), range.getLastCol(), true, true);
				}
				container.repaintRange(range.getFirstRow(), range.getFirstCol(), range.getFirstRow(), range.getLastCol(), true, true);
				if (range.getRowCount() > 1)
				{
					container.repaintRange(range.getLastRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), true, true);
				}
			}
		}
		// Stores this pass's ranges for the next call's comparison.
		previous.copy(ranges, container.getDocument().getCopyInfo());
		return count;
	}

	protected boolean hasBuffer()
	{
		return flags != null;
	}

	/**
	 * rowIndexes and colIndexes are the sheet rows and columns of the visible block, ascending;
	 * both must be non-empty, since their first and last entries are read unguarded.
	 */
	void updateBorders(int[] rowIndexes, int[] colIndexes, boolean printing, boolean fullUpdate, boolean showFormulas, DrawingContainer container)
	{
		SheetImpl sheet = container.getSheet();
		com.selnotia.core.ParseOptions pOption = sheet.getFormatContext().getParseOptions();
		if (horizontalBorders == null)
			horizontalBorders = new SheetCalc(sheet.book.getContext());
		if (verticalBorders == null)
			verticalBorders = new SheetCalc(sheet.book.getContext());
		if (pivotBorders == null)
			pivotBorders = new SheetCalc(sheet.book.getContext());
		int rowCount = rowIndexes.length;
		columnCount = colIndexes.length;

		// Reallocated only when too small; Arrays.fill below covers the whole array, stale tail
		// included.
		if ((flags == null) || (flags.length < rowCount * columnCount))
			flags = new int[rowCount * columnCount];

		Selection settings = container.getSelection();
		if (this.cachedOptionS != settings.isRowSelection())
		{
			container.repaintRows(rowIndexes[0], rowIndexes[(rowCount - 1)]);
			this.cachedOptionS = settings.isRowSelection();
		}
		if (this.cachedOptionR != settings.isColumnSelection())
		{
			container.repaintColumns(colIndexes[0], colIndexes[(columnCount - 1)]);
			this.cachedOptionR = settings.isColumnSelection();
		}
		if (this.cachedOptionT != settings.isSheetSelection())
		{
			container.repaintAll();
			this.cachedOptionT = settings.isSheetSelection();
		}

		// Every cell starts with the same base bits; in row selection mode 0x80 makes getRowBorder
		// return 2 for every row, and 0x200 does likewise for columns.
		int flag = showFormulas ? 0x400 : 0;
		if (settings.isShown())
		{
			if (settings.isRowSelection())
				flag |= 0x80;
			if (settings.isColumnSelection())
				flag |= 0x200;
		}
		Arrays.fill(flags, flag);

		// Mark the cells covered by pivot ranges
		for (int i = sheet.getPivotRangeCount(); i-- > 0;)
		{
			CellRect rowColRange = sheet.findPivotRange(i).getRange();
			// Only pivot ranges overlapping the block are walked; that test keeps the leading
			// scans for j and k inside the arrays.
			if ((rowColRange.getFirstRow() <= rowIndexes[(rowCount - 1)]) && (rowColRange.getLastRow() >= rowIndexes[0])
					&& (rowColRange.getFirstCol() <= colIndexes[(columnCount - 1)])
					&& (rowColRange.getLastCol() >= colIndexes[0]))
			{
				int j;
				for (j = 0; rowIndexes[j] < rowColRange.getFirstRow(); j++)
					;
				for (; (j < rowCount) && (rowIndexes[j] <= rowColRange.getLastRow()); j++)
				{
					int k;
					for (k = 0; colIndexes[k] < rowColRange.getFirstCol(); k++)
						;
					for (; (k < columnCount) && (colIndexes[k] <= rowColRange.getLastCol()); k++)
					{
						flags[(j * columnCount + k)] |= 4096;
					}
				}
			}
		}
		// renderFlags restarts here; the primary applyBorders pass may add bit 2.
		renderFlags = settings.isSheetSelection() ? 2 : 0;
		// When the selection is not shown, both passes receive horizontalBorders instead of the
		// selection's primary and secondary ranges.
		primaryCount = applyBorders(settings.isShown() ? settings : horizontalBorders, rowCount, rowIndexes, columnCount,
				colIndexes, false, container);
		secondaryCount = applyBorders(settings.isShown() ? settings.getSecondaryRanges() : horizontalBorders,
				rowCount, rowIndexes, columnCount, colIndexes, true, container);
		int m;
		// A moved active cell repaints its old and new cell; on the first update the old position
		// is -1, -1.
		if ((this.activeRow != settings.getActiveRow()) || (this.activeCol != settings.getActiveColumn()))
		{
			container.repaintRange(this.activeRow, this.activeCol, this.activeRow, this.activeCol, true, true);

			this.activeRow = settings.getActiveRow();
			this.activeCol = settings.getActiveColumn();
			container.repaintRange(this.activeRow, this.activeCol, this.activeRow, this.activeCol, true, true);
		}
		// The active cell gets bit 0x800 only when both its row and its column lie in the block.
		for (m = 0; (m < rowCount) && (rowIndexes[m] != this.activeRow); m++)
			;
		if (m < rowCount)
		{
			int n;
			for (n = 0; (n < columnCount) && (colIndexes[n] != this.activeCol); n++)
				;
			if (n < columnCount)
			{
				flags[(m * columnCount + n)] |= 2048;
			}
		}
		// The row cache grows by copying existing RowRenderInfo objects, so entries are matched by
		// position, not by sheet row.
		if ((cellSlots == null) || (cellSlots.length < rowCount))
		{
			RowRenderInfo[] colCache = new RowRenderInfo[rowCount];
			if (cellSlots != null)
			{
				System.arraycopy(cellSlots, 0, colCache, 0, cellSlots.length);
			}
			cellSlots = colCache;
		}
		for (int i = 0; i < rowCount; i++)
		{
			RowRenderInfo rc = cellSlots[i];
			m = rowIndexes[i];
			if (rc == null)
			{
				rc = cellSlots[i] = new RowRenderInfo();
				rc.leftOverflow = new CellRenderInfo();
				rc.rightOverflow = new CellRenderInfo();
			}
			CellRenderInfo[] cellCache = rc.cells;
			int n = cellCache == null ? 0 : cellCache.length;
			if (n < columnCount)
			{
				CellRenderInfo[] colCache = new CellRenderInfo[columnCount];
				if (n > 0)
				{
					System.arraycopy(cellCache, 0, colCache, 0, n);
				}
				while (n < columnCount)
					colCache[n++] = new CellRenderInfo();
				rc.cells = colCache;
				cellCache = colCache;
			}
			RowBlock row = sheet.getRow(m);
			// lastColumn is the row's end column minus one, or -1 for a missing row; that -1 keeps
			// both overflow scans from reading row.cells.
			short maxCol = rc.lastColumn = ((short) (row == null ? -1 : row.getEndColumn() - 1));
			rc.leftOverflow.clear();
			rc.rightOverflow.clear();
			// These objects are reused, so per-cell state is reset on every pass.
			for (int ci = 0; ci < columnCount; ci++)
			{
				int col = colIndexes[ci];
				CellRenderInfo colRanges = cellCache[ci];
				colRanges.mergedCell = null;
				colRanges.textLayout = null;
				colRanges.formula = false;
				colRanges.clipped = false;
				Cell cell = row == null ? null : row.getCell(col);
				if (cell != null)
				{
					colRanges.empty = false;
					if (cell.isFormula())
					{
						colRanges.formula = true;
						// With formulas shown (bit 0x400) a formula cell is given its evaluated
						// value; otherwise setCell is used.
						if (!isMarked(i, ci))
						{
							colRanges.setCell(cell);
						}
						else
						{
							colRanges.setCellValue(cell, sheet.evaluateCell(cell, m, col, pOption));
						}
					}
					else
					{
						colRanges.setCell(cell);
					}
					if (colRanges.format.merged)
					{
						colRanges.mergedCell = sheet.getMergedCell(m, col);
					}
				}
				else
				{
					colRanges.empty = true;
					colRanges.clear();
					colRanges.format = sheet.getTmpFormat(m, col, 0);
					// Clones the shared mergedFormats[0] instance so this cell holds its own copy;
					// if cloning fails the shared one is kept.
					if (colRanges.format == sheet.mergedFormats[0])
					{
						try
						{
							colRanges.format = (com.selnotia.biff.CellFormat) colRanges.format
									.clone(container.getDocument().getCopyInfo());
						}
						catch (Throwable e)
						{
						}
					}
				}
				// Every cell, empty or not, ends with the format findFormat returns from the one
				// chosen above.
				colRanges.format = sheet.findFormat(cell, m, col,
						colRanges.format);
			}
			if (columnCount > 0)
			{
				// Nearest cell left of the block whose text may flow into it
				CellRenderInfo firstCell = cellCache[0];
				// Only an empty, unmerged first cell can take text from the left. The scan starts
				// one column before the block, capped at lastColumn: a block at column 5 with
				// lastColumn 2 starts at 2. The first unhidden cell with a value or merged format
				// ends the scan, whether or not it qualifies.
				if ((!firstCell.hasContent()) && (!firstCell.format.merged))
				{
					int ci = colIndexes[0] - 1;
					if (ci > maxCol)
						ci = maxCol;
					for (; ci >= 0; ci--)
					{
						Cell cell = row.cells[ci];
						if (cell != null)
						{
							com.selnotia.biff.CellFormat format = cell.format;
							if ((cell.hasValue() || format.merged) && !sheet.getColInfo(ci).isHidden())
							{
								// It qualifies when not wrapped, not a formula while formulas are
								// shown, not merged, and either text allowed to overflow right or
								// horizontal alignment value 6.
								if ((!cell.isWrapped())
										&& ((!showFormulas) || (!cell.isFormula()))
										&& ((cell.isText() ? format.canOverflowRight() : format.getHorizontalAlignment() == 6))
										&& (!format.merged))
								{
									rc.leftOverflow.setCell(cell);
									rc.leftOverflowColumn = ((short) ci);
								}
								break;
							}
						}
					}
				}
				// Nearest cell right of the block whose text may flow into it
				CellRenderInfo lastCell = cellCache[(columnCount - 1)];
				// Mirror scan rightward up to lastColumn; cells with neither a value nor a merged
				// format, and cells in hidden columns, are passed over.
				if ((!lastCell.hasContent()) && (!lastCell.format.merged))
				{
					int ci = colIndexes[(columnCount - 1)];
					while (++ci <= maxCol)
					{
						Cell cell = row.cells[ci];
						if (cell != null)
						{
							com.selnotia.biff.CellFormat format = cell.format;
							if ((!cell.hasValue()) && (!format.merged) || sheet.getColInfo(ci).isHidden())
							{
								continue;
							}
							if ((!cell.isWrapped())
									&& ((!showFormulas) || (!cell.isFormula()))
									&& ((cell.isText() ? format.canOverflowLeft() : format.getHorizontalAlignment() == 6))
									&& (!format.merged))
							{
								rc.rightOverflow.setCell(cell);
								rc.rightOverflowColumn = ((short) ci);
							}
							break;
						}
					}
				}
			}
		}
		com.selnotia.sheet.pivot.PivotSheet pivot = container.hasPivotView() ? container.getPivotView().getPivotSheet() : null;
		// A change of pivot sheet repaints the range of the old one and of the new one.
		if (pivot != lastRegion)
		{
			if (lastRegion != null)
			{
				container.repaintArea(lastRegion.getRange());
			}
			if (pivot != null)
			{
				container.repaintArea(pivot.getRange());
			}
			lastRegion = pivot;
		}
	}
}
