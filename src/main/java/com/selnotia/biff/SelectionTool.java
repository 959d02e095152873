/*
 * Base interaction state for sheet tools. It keeps the sheet view and a ToolState that initState
 * creates during construction. updateMove reports whether the pointer cell lies within the first
 * and last row and column of the drawing object found at that cell.
 */
package com.selnotia.biff;

import com.selnotia.print.InteractionState;
import com.selnotia.print.InputHandler;

public class SelectionTool extends InteractionState {

	protected SheetView sheetView;
	protected ToolState state;

	protected SelectionTool(SheetView sheet, short type, boolean modal) {
		this(sheet, sheet, type, modal);
	}

	/**
	 * initState is called from this constructor, so an override of it runs before the subclass's
	 * own field initialisers.
	 */
	protected SelectionTool(InputHandler host, SheetView sheet, short type, boolean modal) {
		super(host, type, modal);
		this.sheetView = sheet;
		initState();
	}

	protected void initState() {
		state = new ToolState(this, sheetView);
	}

	public Book getBook() {
		return (Book) sheetView.getBook();
	}

	/** true when the pointer lies inside the object found at the pointer position */
	@Override
	public boolean updateMove() {
		Book book = getBook();
		int col = getCol();
		int row = getRow();

		boolean merge = false;
		// A negative index means there is no object at the pointer, so the result stays false.
		int index = book.findObjectIndex(col, row);
		if (index >= 0) {
			DrawingObject obj = book.getDrawingObject(index, 127);
			merge = (col >= obj.cols.first && col <= obj.cols.last) && (row >= obj.rows.first && row <= obj.rows.last);
		}
		return merge;
	}

}
