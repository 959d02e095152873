/*
 * Draws a text label inside the bounds of a cell range, using the largest font that fits and
 * changing orientation when the range is much wider than tall. applyShadow is the entry point.
 * After a permission check it saves the buffer mode and calls tryCompress. tryCompress measures
 * the range with collectCells, swaps its axes when needed and lets applyFormat shrink the font.
 * The text is then laid out if the range meets the given rectangle. rangeBounds, scratchRange,
 * drawOptions and currentStyle are shared by these steps and reused across calls.
 */
package com.selnotia.chart.ref;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.DataSource;
import com.selnotia.biff.SheetLayout;
import com.selnotia.draw.DirtyRect;
import com.selnotia.graphics.DrawOptions;
import com.selnotia.draw.GraphicsContext;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.draw.RGBColor;
import com.selnotia.util.TextBuffer;

public class BorderDrawer
{
	private final ChangeContext book;

	private final int sheetIndex;

	private final DirtyRect rangeBounds = new DirtyRect();

	private final DirtyRect scratchRange = new DirtyRect();

	private final DrawOptions drawOptions = new DrawOptions();

	/**
	 * Cached style: applyFormat rebuilds it when the computed font index differs from the cached
	 * one, and on every shrinking step.
	 */
	private GraphicsContext currentStyle;

	private int fontIndex;

	BorderDrawer(ChangeContext book, int p_SheetIndex)
	{
		this.book = book;
		sheetIndex = p_SheetIndex;
	}

	private DataSource getDataSource()
	{
		return book.getData();
	}

	private SheetLayout getSheetData()
	{
		return getDataSource().getSheetLayout(sheetIndex);
	}

	private void collectCells(CellRange2 p_Range, DirtyRect p_Cells)
	{
		// Bottom and right are passed one past the range, so rows 2 to 4 give bounds from the
		// start of row 2 to the start of row 5.
		getSheetData().getBounds(
			p_Range.getTopRow(), (short) 0, p_Range.getLeftCol(), (short) 0, p_Range.getBottomRow() + 1,
			(short) 0, p_Range.getRightCol() + 1, (short) 0, p_Cells);
	}

	// shrinks the requested size in steps of 5 until the laid out text fits the range bounds
	private void applyFormat(LayoutUtil p_BorderBuffer, TextBuffer p_Text)
	{
		boolean dumped = true;
		int currentFontIndex = rangeBounds.getWidth();
		fontIndex = p_BorderBuffer.getFontIndex(currentFontIndex);
		if ((currentStyle == null) || (currentStyle.getFontIndex() != fontIndex))
			currentStyle = GraphicsContext.create(p_BorderBuffer.getFontFamily(), fontIndex,
				true, false);

		do
		{
			if (dumped)
				dumped = false;
			else
			{
				currentFontIndex -= 5;
				fontIndex = p_BorderBuffer.getFontIndex(currentFontIndex);
				currentStyle = GraphicsContext.create(p_BorderBuffer.getFontFamily(), fontIndex,
					true, false);
			}

			drawOptions.setFont(currentStyle);
			p_BorderBuffer.layoutText(p_Text, scratchRange, drawOptions,
				32768L);
		}
		// Starting from 23, the sizes 23, 18, 13, 8 and 3 are tried at most. The loop ends after
		// the first attempt at 5 or below, even if the text still does not fit.
		while (((scratchRange.getWidth() > rangeBounds.getWidth())
			|| (scratchRange.getHeight() > rangeBounds.getHeight()))
			&& (currentFontIndex > 5));
	}

	// swaps the rectangle's coordinates for rotated text
	private static void normalizeRect(DirtyRect p_Rect)
	{
		p_Rect.set(p_Rect.top, p_Rect.left, p_Rect.bottom, p_Rect.right);
	}

	private boolean tryCompress(LayoutUtil p_BorderBuffer, CellRange2 p_Range,
		TextBuffer p_Text)
	{
		rangeBounds.set(0, 0, 0, 0);
		collectCells(p_Range, rangeBounds);

		// Compressed when the width exceeds 1.25 times the height, using integer division: a
		// height of 40 gives a limit of 50, so a width of 51 is compressed and 50 is not.
		boolean compressed = rangeBounds.getWidth() > 5 * rangeBounds.getHeight() / 4;
		if (compressed)
			normalizeRect(rangeBounds);

		applyFormat(p_BorderBuffer, p_Text);
		// Refills rangeBounds with unswapped coordinates, so the intersection test and the drawing
		// in applyShadow use the real range position.
		collectCells(p_Range, rangeBounds);

		return compressed;
	}

	protected void applyShadow(LayoutUtil p_BorderBuffer, int p_X, int p_Y,
		int p_W, int p_H, CellRange2 p_Range, TextBuffer p_Text)
	{
		if (!(getDataSource().getPermissions().isAllowed(8192)))
			return;

		// The saved mode is put back at the end, so mode 1 applies only to the layout calls made
		// in between.
		short styleState = p_BorderBuffer.getMode();
		p_BorderBuffer.setMode((short) 1);

		drawOptions.setOrientation(0);
		drawOptions.setAlignment(2);
		drawOptions.setVerticalAlignment(1);

		boolean compressed = tryCompress(p_BorderBuffer, p_Range, p_Text);
		// Font fitting has already run even when the range misses the rectangle; only the drawing
		// is skipped.
		if (rangeBounds.intersects(p_X, p_Y, p_X + p_W, p_Y + p_H))
		{
			if (compressed)
				drawOptions.setOrientation(3);

			p_BorderBuffer.setTextColor(66);
			currentStyle.setForeground(new RGBColor(66));
			p_BorderBuffer.layoutText(p_Text, rangeBounds, drawOptions, 34L);
		}

		p_BorderBuffer.setMode(styleState);
	}
}
