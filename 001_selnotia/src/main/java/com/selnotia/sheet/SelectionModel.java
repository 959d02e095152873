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
