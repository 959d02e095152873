/*
 * Finds, and can replace, text in the cells of one rectangle over a run of sheets. The constructor
 * fixes the sheets and the rectangle. findFirst sets the pattern and flags, can reset the
 * position, and calls findNext, which tests the current cell with matchAt and steps with nextCell
 * until a match is found or a full pass ends. loadCell copies each visited cell's text into
 * matchBuffer, which matchAt searches and emitMatch rewrites and stores back. Flag bits: 1 and
 * 0x20 go to the text search, 2 needs the whole text to match, 4 steps down columns first, 8 reads
 * merge areas, and 0x10 makes replace act on every match.
 */
package com.selnotia.biff;

import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.RegionSet;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.UnicodeRangeSet;
import com.selnotia.util.XlsException;

public class CellFinder extends RegionSet
{
	BiffBook workbook;

	SheetData sheet;

	CellRecord cell;

	Evaluation mergeArea;

	/**
	 * True only when merge inspection (flag 8) found a merge area whose isError() is true;
	 * emitMatch then writes through the merge area instead of the single cell.
	 */
	boolean inMerge;

	int rangeIndex;

	int sheetIdx;

	int sheetNo;

	int row;

	int col;

	int flags;

	int maxRow;

	int maxCol;

	CellRange2 bounds = new CellRange2();

	int startSheet;

	int startRow;

	int startCol;

	/**
	 * Set by loadCell when it loads the start cell; nextCell ends a pass only on reaching the
	 * start cell again with this already set.
	 */
	boolean wrapped;

	SheetData[] sheets;

	long matchCount;

	long iterCount;

	int offset;

	int[] matchedLen = new int[1];

	LocaleInfo matchBuffer = new LocaleInfo();

	TextBuffer pattern = new TextBuffer();

	TextBuffer altPattern = new TextBuffer();

	DirtyRect startRange = new DirtyRect();

	public CellFinder findFirst(String pattern, int flags, boolean reset,
		boolean advance)
	{
		this.pattern.assign(pattern);
		this.flags = flags;

		if (reset)
		{
			rangeIndex = 0;
			DirtyRect region = get(0);

			if ((flags & 4) != 0)
			{
				while (region.left > startRange.left)
					region = get(++rangeIndex);
			}
			// Both the position and the start move to the chosen region's top left; a full pass
			// ends back at this start.
			startRow = row = region.top;
			startCol = col = region.left;

			selectSheet(0);

			startSheet = sheetNo;
			wrapped = false;
		}

		// With advance false the current cell is tested first, so a match there is found again;
		// otherwise the search begins at the following cell.
		if (advance || !loadCell())
		{
			if (!nextCell())
				return null;
		}

		return findNext();
	}

	public CellFinder(BiffBook workbook, int firstSheet, int firstRow,
		int firstCol, int lastSheet, int lastRow, int lastCol)
	{
		this.workbook = workbook;

		int sheetCount = lastSheet - firstSheet + 1;
		this.sheets = new SheetData[sheetCount];
		for (int i = 0; i < sheets.length; i++)
		{
			sheets[i] = workbook.getSheet(firstSheet + i);
		}

		startSheet = firstSheet;

		startRow = row = firstRow;
		startCol = col = firstCol;
		
		// The region's right and bottom are exclusive, hence the +1: columns 2 to 4 give left 2
		// and right 5.
		add(firstCol, firstRow, lastCol + 1, lastRow + 1);
		getBounds(startRange);

		selectSheet(0);
	}

	// Public API
	//
	public int getCol()
	{
		return col;
	}

	public int getRow()
	{
		return row;
	}

	public int getSheetNo()
	{
		return sheetNo;
	}

	public boolean replace(String pattern, String replacement, int flags)
		throws XlsException
	{
		this.pattern.assign(pattern);
		this.altPattern.assign(replacement);

		// Replace-all clears the column-first bit, so it always walks row by row; bit 8 is forced
		// so loadCell reads the merge areas that emitMatch writes through.
		if ((flags & 0x10) != 0)
			flags &= ~4;
		flags |= 8;

		this.flags = flags;

		boolean matched = loadCell();
		if (matched)
			matched = matchAt(0);

		if ((flags & 0x10) != 0)
		{
			if (findFirst(pattern, flags, true, false) == null)
			{
				return false;
			}

			if (matched)
				--matchCount;

			do
			{
				emitMatch();
			}
			while (nextCell() && findNext() != null);

			return true;
		}

		if (!matched)
		{
			return false;
		}

		emitMatch();
		return true;
	}

	// Writes the replacement text into the current cell
	//
	void emitMatch() throws XlsException
	{
		// Replaces every occurrence in the cell. The next search starts after the inserted text,
		// so a replacement that contains the pattern is not matched again. An empty pattern, or an
		// empty match left after the text ("*" at the end), replaces once.
		do
		{
			matchBuffer.replace(offset, matchedLen[0], altPattern);
		}
		while (pattern.length() > 0
			&& matchAt(offset + altPattern.length()) && matchedLen[0] > 0);

		if (inMerge)
		{
			int mergeRow = mergeArea.getRow();
			int mergeCol = mergeArea.getColumn();
			// only the top left cell of a merged area is written
			if (row == mergeRow && col == mergeCol)
			{
				sheet.setRangeText(null, mergeRow, mergeCol, mergeArea.getEndRow(), mergeArea
					.getEndColumn(), matchBuffer);
			}
		}
		else
		{
			sheet.setCellText(null, workbook.getContext().getEntryMode(), row, col,
				matchBuffer);
		}
		++iterCount;
	}

	boolean loadCell()
	{
		if (row == startRow && col == startCol && sheetNo == startSheet)
		{
			wrapped = true;
		}
		cell = sheet.getCell(row, col);

		mergeArea = null;
		inMerge = false;

		if (cell == null)
			return false;

		// merge area
		//
		boolean inspectMerge = (flags & 8) == 8;

		// An empty cell is passed over unless merge inspection is on and the cell belongs to a
		// merge area, so merged cells can still be reached.
		if (cell.isEmpty() && !(inspectMerge && cell.getMergeArea() != null))
			return false;

		if (inspectMerge)
		{
			mergeArea = cell.getMergeArea();
			if (mergeArea != null)
			{
				inMerge = mergeArea.isError();
			}
			sheet.copyCellText(row, col, false, (TextBuffer) matchBuffer);
		}
		else
		{
			sheet.getCellText(row, col, false, matchBuffer);
		}

		return true;
	}

	void selectSheet(int sheetNum)
	{
		SheetData sheet = sheets[sheetNum];
		this.sheetIdx = sheetNum;
		this.sheetNo = sheet.getSheetNumber();
		this.sheet = sheet;

		// Limit the search to the used area of the sheet
		//
		sheet.getBounds(bounds);
		maxRow = bounds.getLastRow();
		// A negative last row or column is clamped to 0, so the walk still covers row or column 0.
		if (maxRow < 0)
		{
			maxRow = 0;
		}
		maxCol = bounds.getLastCol();
		if (maxCol < 0)
		{
			maxCol = 0;
		}

		// Move the start position into the used area
		//
		if (sheetNo == startSheet && (startRow > maxRow || startCol > maxCol))
		{
			// For example, start row 50 with last used row 10, in a region whose top is 0, becomes
			// row 10; the result is then kept at or below the region's top and left.
			for (int i = 0;; i++)
			{
				if (i == count())
				{
					DirtyRect region = get(i);
					startRow = region.top;
					startCol = region.left;
					break;
				}
				DirtyRect region = get(i);
				if (region.contains(startCol, startRow))
				{
					if (startRow > maxRow)
						startRow = maxRow;
					if (startCol > maxCol)
						startCol = maxCol;
					if (startRow < region.top)
						startRow = region.top;
					if (startCol < region.left)
						startCol = region.left;

					break;
				}
			}
		}
	}

	// Move cell index to next position matching direction flags
	//
	// \return false once all cells have been visited
	//
	boolean nextCell()
	{
		int compareRanges = count();

		if ((flags & 4) == 0)
		{
			do
			{
				DirtyRect region = get(rangeIndex);

				// Row by row: in a region with left 0 and right 3, col 2 steps to 3, which is past
				// the edge, so col goes back to 0 and the row advances. Past the last row the walk
				// takes the next region, and after the last region the next sheet, wrapping round
				// to the first.
				if (++col >= region.right || col > maxCol)
				{
					col = region.left;
					if (++row >= region.bottom || row > maxRow)
					{

						if (++rangeIndex == compareRanges)
						{
							rangeIndex = 0;
							if (++sheetIdx == sheets.length)
							{
								sheetIdx = 0;
							}
							selectSheet(sheetIdx);
						}

						region = get(rangeIndex);
						row = region.top;
						col = region.left;
					}
				}

				// A pass ends here only once loadCell has already seen the start cell; cells that
				// loadCell rejects are stepped over by the loop.
				if (row == startRow && col == startCol
					&& sheetNo == startSheet)
					if (wrapped)
						return false;
			}
			while (!loadCell());
		}
		else
		{
			do
			{
				DirtyRect region = get(rangeIndex);
				// The same walk with rows and columns swapped: down a column first, then on to the
				// next column.
				if (++row >= region.bottom || row > maxRow)
				{
					row = region.top;
					if (++col >= region.right || col > maxCol)
					{
						if (++rangeIndex == compareRanges)
						{
							rangeIndex = 0;
							if (++sheetIdx == sheets.length)
								sheetIdx = 0;

							selectSheet(sheetIdx);
						}
						region = get(rangeIndex);
						row = region.top;
						col = region.left;
					}
				}

				if (row == startRow && col == startCol
					&& sheetNo == startSheet)
					if (wrapped)
						return false;
			}
			while (!loadCell());
		}

		return true;
	}

	boolean matchAt(int anchor)
	{

		// An empty pattern matches only an empty text, as a zero-length match at offset 0.
		if (pattern.length() == 0)
		{
			if (matchBuffer.length() == 0)
			{
				this.matchedLen[0] = 0;
				this.offset = 0;
				return true;
			}
			else
			{
				return false;
			}
		}

		this.offset = matchBuffer.search(
			UnicodeRangeSet.getInstance(workbook.getContext()), anchor, pattern,
			0, (flags & 1) == 0,
			((flags & 0x20) == 0), matchedLen);

		if (offset < 0)
			return false;

		// Flag 2 needs the match to cover the whole text: offset 0, and a length equal to the
		// text's length.
		if ((flags & 2) != 0 && (offset != 0 || matchedLen[0] != matchBuffer.length()))
		{
			return false;
		}

		return true;
	}

	CellFinder findNext()
	{
		do
		{
			if (matchAt(0))
			{
				++matchCount;
				return this;
			}
		}
		while (nextCell());

		return null;
	}
}
