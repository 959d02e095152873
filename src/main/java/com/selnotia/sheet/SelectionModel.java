package com.selnotia.sheet;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

/**
 * The selection of one pane of a sheet view as the cell editor moves it: the active cell, the
 * corner the selection is extended at, and the part of the sheet the pane shows.
 */
public class SelectionModel extends com.selnotia.biff.Selection {
	final SheetView view;
	/** The pane of the view this selection belongs to. */
	int pane = 3;
	/** The active cell. */
	public final CellPosition active;
	/** The corner opposite the start, moved when the selection is extended. */
	public final CellPosition extent;

	public SelectionModel(SheetView view) {
		super(view);
		this.view = view;
		active = getActiveCell();
		extent = getEndCell();
	}

	protected SelectionModel(SelectionModel source, CopyInfo copyInfo) {
		super(source, copyInfo);
		view = source.view;
		pane = source.pane;
		active = getActiveCell();
		extent = getEndCell();
	}

	@Override
	public Copyable2 duplicate(CopyInfo copyInfo) {
		return new SelectionModel(this, copyInfo);
	}

	/** A copy of this selection for view. */
	public SelectionModel copy(SheetView view) {
		SelectionModel copy = new SelectionModel(view);
		copy.pane = pane;
		copy.assignFrom(this, view.sheet.getBook().getLimits());
		return copy;
	}

	public int getAreaCount() {
		return getSelectionCount();
	}

	public CellArea getArea(int index) {
		return new CellArea(rangeAt(index));
	}

	/**
	 * The areas as the text of a reference, as a formula being edited takes it: each area
	 * relative (A1, B2:C4, 3:3), joined by the list separator of the context (the cell editor puts the
	 * name of the sheet before them when the sheet is another). defaultRef, when given, stands for them all.
	 */
	public com.selnotia.util.TextBuffer toReference(com.selnotia.core.BookContext context, String defaultRef) {
		com.selnotia.util.TextBuffer buf = new com.selnotia.util.TextBuffer();
		if (defaultRef != null) {
			buf.append(defaultRef);
			return buf;
		}
		String separator = context.getParseOptions().listSeparator;
		for (int i = 0; i < getAreaCount(); i++) {
			if (i > 0)
				buf.append(separator);
			CellArea area = getArea(i);
			FormulaWriter.appendRef(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false, false, false, false, false, buf);
		}
		return buf;
	}

	/** Adds the cell as a range of its own and makes it the active cell. */
	/** Selects the range top..bottom, left..right, its first cell active (as selectBounds). */
	public void selectRange(int top, int left, int bottom, int right) {
		selectBounds(top, left, bottom, right);
	}

	public void addCellRange(int row, int col) {
		addRange(new com.selnotia.biff.CellRange2(row, col, row, col));
		selectAtIndex(row, col, row, col, getSelectionCount() - 1);
	}

	/** True when objects of the sheet are selected rather than cells. */
	public boolean hasSelection() {
		return hasSelectedShapes();
	}

	/**
	 * Moves the active cell one step within the selection, along the row when byColumn (Tab),
	 * down the column otherwise (Enter); backward goes the other way.
	 */
	public void moveActive(boolean byColumn, boolean backward) {
		moveActiveCell(byColumn, backward);
	}

	/** The first row the pane of this selection shows. */
	public int getTopRow() {
		return view.getTopRow(pane);
	}

	public int getLeftCol() {
		return view.getLeftCol(pane);
	}

	/** The sheets the selection refers to: the sheet it was made on. */
	public int getSheetRefCount() {
		return view.sheet != null ? 1 : 0;
	}

	public SheetImpl getSheetAt(int index) {
		return (SheetImpl) view.sheet;
	}
}
