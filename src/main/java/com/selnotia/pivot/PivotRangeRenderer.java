/*
 * Draws the text of an ArrayFormula over a cell range of one sheet, choosing a font size that fits
 * the range. renderRange does nothing unless the workbook settings allow flag 8192. Otherwise
 * prepare measures the range into boundsBuffer, and locate picks a font by trial renders into
 * tempBuffer. The final render then draws into boundsBuffer with the shared styleBuffer. The
 * buffers and the last font built are fields kept between calls.
 */
package com.selnotia.pivot;

import com.selnotia.graphics.DrawOptions;
import com.selnotia.graphics.Canvas;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Session;
import com.selnotia.core.ArrayFormula;
import com.selnotia.sheet.CellSpan;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.sheet.PageLayout;

public class PivotRangeRenderer{

	private final BookState book;
	private final int sheetIndex;
	/**
	 * Bounds of the range; prepare resets and refills it on each render.
	 */
	private final Session boundsBuffer = new Session();
	private final Session tempBuffer = new Session();
	private final DrawOptions styleBuffer = new DrawOptions();
	/**
	 * The last font built; locate reuses it on its first attempt when its size equals the new
	 * index.
	 */
	private FontProperties shape;
	private int position;

	PivotRangeRenderer(BookState book, int sheetIndex){
		this.book = book;
		this.sheetIndex = sheetIndex;
	}

	private DrawingContainer workbook(){
		return book.getDrawing();
	}

	private PageLayout sheet(){
		return workbook().getPageLayout(sheetIndex);
	}

	/**
	 * Row and column ends are passed one past the last row and column, each with offset 0.
	 */
	private void fillRange(CellSpan range, Session bounds){
		sheet().fill(range.getFirstRow(), (short) 0, range.getFirstColumn(), (short) 0, range.getLastRow() + 1, (short) 0, range.getLastColumn() + 1, (short) 0, bounds);
	}

	// Shrinks the font step by step until the rendered text fits into the bounds.
	private void locate(Canvas canvas, ArrayFormula formula){
		// Sizing starts at the bounds width and drops by 5 per retry. The loop ends once the
		// render fits both width and height, or once the size would drop to zero or below.
		int size = boundsBuffer.width();
		// Only the first attempt may reuse the existing font; each retry always builds a new one.
		position = canvas.getFontIndex(size);
		if(shape == null || shape.getSize() != position){
			shape = FontProperties.create(canvas.getFonts(), position, true, false);
		}
		for(boolean first = true;;){
			if(first){
				first = false;
			}else{
				// Example: a width of 12 tries sizes 12, 7 and 2, then stops at -3; the last font
				// tried stays in shape even if it did not fit.
				size -= 5;
				if(size <= 0){
					break;
				}
				position = canvas.getFontIndex(size);
				shape = FontProperties.create(canvas.getFonts(), position, true, false);
			}
			styleBuffer.setFont(shape);
			canvas.render(formula, tempBuffer, styleBuffer, 32768L);
			if(tempBuffer.width() > boundsBuffer.width() || tempBuffer.height() > boundsBuffer.height()){
				continue;
			}
			break;
		}
	}

	private static void clearBuffer(Session s){
		s.set(s.left, s.top, s.right, s.bottom);
	}

	/**
	 * Marks the range as tiled when its width exceeds 1.25 times its height, using integer
	 * arithmetic. For example, 200 by 100 gives 200 > 125 and is tiled, while 120 by 100 is not.
	 */
	private boolean prepare(Canvas canvas, CellSpan range, ArrayFormula formula){
		boundsBuffer.set(0, 0, 0, 0);
		fillRange(range, boundsBuffer);
		boolean tiled = boundsBuffer.width() > 5 * boundsBuffer.height() / 4;
		if(tiled){
			clearBuffer(boundsBuffer);
		}
		locate(canvas, formula);
		fillRange(range, boundsBuffer);
		return tiled;
	}

	/**
	 * When the bounds miss the visible rectangle x, y, x + width, y + height, nothing is drawn,
	 * but the canvas mode is still restored.
	 */
	protected void renderRange(Canvas canvas, int x, int y, int width, int height, CellSpan range, ArrayFormula formula){
		if(!workbook().getSettings().isAllowed(8192)){
			return;
		}
		// Saves the caller's canvas mode so that it can be restored after drawing in mode 1.
		short oldMode = canvas.getMode();
		canvas.setMode((short) 1);
		styleBuffer.setOrientation(0);
		styleBuffer.setAlignment(2);
		styleBuffer.setVerticalAlignment(1);
		boolean tiled = prepare(canvas, range, formula);
		if(boundsBuffer.intersects(x, y, x + width, y + height)){
			if(tiled){
				styleBuffer.setOrientation(3);
			}
			canvas.setTextColor(66);
			// Sets colour 66 on both the canvas text and the chosen font before the final render.
			shape.setColor(new ColorRecord(66));
			canvas.render(formula, boundsBuffer, styleBuffer, 34L);
		}
		canvas.setMode(oldMode);
	}

}
