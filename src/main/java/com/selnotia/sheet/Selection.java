package com.selnotia.sheet;

/**
 * The selection of a sheet view as the engine, the printers and the mouse tools read it: the
 * ranges of the active pane's selection as a range list, with its active cell. It follows the
 * view: the active sheet and pane it shows are the ones read.
 */
public class Selection extends SelectionState {
	private final DrawingContainer container;
	/** The cell the mouse tools move while they extend the selection. */
	public final CursorInfo cursor = new CursorInfo(this);

	Selection(DrawingContainer container) {
		super(container);
		this.container = container;
	}

	@Override
	public CursorInfo getCursor() {
		return cursor;
	}

	/** The selection of the active pane of the sheet shown. */
	public SelectionModel model() {
		return container.getSheetView().getSelection();
	}

	@Override
	public int size() {
		return container.getSheetView() != null ? model().getAreaCount() : 0;
	}

	@Override
	public int getCount() {
		return size();
	}

	@Override
	public CellRect get(int i) {
		return model().getArea(i);
	}

	@Override
	public CellRange getRange(int i) {
		return new CellRange(get(i), container.getSheet());
	}

	@Override
	public int getRangeCount() {
		return size();
	}

	/** The selected sheets of the view, as the actions on the selection take them. */
	@Override
	public int getSheetCount() {
		int n = 0;
		for (int i = 0; i < container.getWorkbook().getSheetCount(); i++)
			if (isSelected(i))
				n++;
		return n;
	}

	@Override
	public SheetModel getSheet(int index) {
		for (int i = 0; i < container.getWorkbook().getSheetCount(); i++)
			if (isSelected(i) && index-- == 0)
				return container.getWorkbook().getSheet(i);
		return container.getSheet();
	}

	// ---- as the grid shows the selection

	/** Each range is whole rows: the row headers are marked. */
	public boolean isRowSelection() {
		if (size() == 0)
			return false;
		for (int i = 0; i < size(); i++)
			if (!get(i).isEntireRows())
				return false;
		return true;
	}

	/** Each range is whole columns: the column headers are marked. */
	public boolean isColumnSelection() {
		if (size() == 0)
			return false;
		for (int i = 0; i < size(); i++)
			if (!get(i).isEntireCols())
				return false;
		return true;
	}

	/** The whole sheet is selected. */
	public boolean isSheetSelection() {
		return isWholeSheet();
	}

	/** The cells selected are shown as such: no object of the sheet is selected instead. */
	public boolean isShown() {
		return !container.hasSelectedObject();
	}

	public int getActiveColumn() {
		return getActiveCol();
	}

	private SheetCalc secondary;

	/** The ranges shown as the second kind of selection: the cells copied or cut, on the sheet shown. */
	public SheetCalc getSecondaryRanges() {
		if (secondary == null)
			secondary = new SheetCalc(container.getCalcSource());
		secondary.beginUpdate();
		secondary.clear();
		Clipboard.Content clip = container.getWorkbook().editState.clipboard;
		if (clip.getMode() != 0 && clip.getSheet() == container.getSheet()) {
			secondary.setSheet(container.getSheet());
			secondary.addRange(clip);
		}
		secondary.endUpdate();
		return secondary;
	}

	/** The selected ranges, in selection order. */
	public RangeRect.RangeList getRanges() {
		RangeRect.RangeList list = new RangeRect.RangeList();
		for (int i = 0; i < size(); i++)
			list.add(get(i));
		return list;
	}

	public int getAreaCount() {
		return size();
	}

	@Override
	public CellArea getArea(int index) {
		return model().getArea(index);
	}

	/** The range of the active cell, or the active cell when nothing is selected. */
	public CellRect getActiveRange() {
		return size() > 0 ? get(Math.min(getActiveRangeIndex(), size() - 1)) : new CellRect(getActiveRow(), getActiveCol());
	}

	/** The anchor of the active range, which extending keeps. */
	public CellPosition getAnchor() {
		return new CellPosition(model().getAnchorRow(), model().getAnchorCol());
	}

	/** Drops every range; the active cell alone stays selected. */
	@Override
	public void clear() {
		model().clear();
	}

	/** Adds the cell as a range of its own and makes it active. */
	public void addRange(int row, int col) {
		model().addCellRange(row, col);
	}

	/** The active range ends at the last cell of range, from its anchor; a lone range takes range's whole columns or rows (a header's). */
	public void setLast(CellRect range) {
		CellPosition a = getAnchor();
		if (size() == 1 && (range.isEntireCols() || range.isEntireRows()))
			model().setSelectionChecked(range.isEntireCols() ? 0 : a.getRow(), range.isEntireRows() ? 0 : a.getCol(), range.getLastRow(),
					range.getLastCol(), getActiveRow(), getActiveCol(), a.getRow(), a.getCol());
		else
			model().extendTo(range.getLastRow(), range.getLastCol());
	}

	/** The active range runs from its anchor to row, col. */
	public void extendTo(int row, int col, CellPosition anchor) {
		model().extendTo(row, col);
	}

	/** With on, every cell of the sheet; the active cell stays. */
	public void selectSheet(boolean on) {
		if (on)
			select(0, 0, CellRect.MAX_ROW, CellRect.MAX_COL, getActiveRow(), getActiveCol(), getActiveRow(), getActiveCol());
	}

	/** With on, the active range widens to its whole rows. */
	public void selectRows(boolean on) {
		if (on) {
			CellRect r = getActiveRange();
			select(r.getFirstRow(), 0, r.getLastRow(), CellRect.MAX_COL, getActiveRow(), getActiveCol(), getActiveRow(), getActiveCol());
		}
	}

	/** With on, the active range widens to its whole columns. */
	public void selectColumns(boolean on) {
		if (on) {
			CellRect r = getActiveRange();
			select(0, r.getFirstCol(), CellRect.MAX_ROW, r.getLastCol(), getActiveRow(), getActiveCol(), getActiveRow(), getActiveCol());
		}
	}


	/** The ranges the mouse may act on: all of them, or only the active one in a single pane view. */
	public RangeList filter(SheetOptions options) {
		RangeList list = new RangeList();
		if (options.isMultiBlock()) {
			for (int i = 0; i < size(); i++)
				list.add(get(i));
		} else if (size() > 0) {
			list.add(get(getActiveRangeIndex()));
		}
		return list;
	}

	/** One range may be dragged to another place. */
	public boolean isMovable() {
		return size() == 1 && !hasSelection();
	}

	/** Selects one range with the active cell and the anchor given, in place of the ranges selected before. */
	public void select(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow, int anchorCol) {
		textSheet = null;
		model().setSelectionChecked(row1, col1, row2, col2, activeRow, activeCol, anchorRow, anchorCol);
		container.repaintView();
	}

	/**
	 * Selects one range with the active cell at activeRow, activeCol; the range and cell indexes
	 * are those the active cell had.
	 */
	public void setRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int rangeIndex, int cellIndex) {
		model().setSelectionChecked(row1, col1, row2, col2, activeRow, activeCol, row1, col1);
	}

	/** Makes row, col the active cell within the selection, or selects it alone. */
	public void setActiveCell(int row, int col) {
		model().selectCellAuto(row, col);
		container.repaintView();
	}

	public int getActiveRow() {
		return model().getActiveRow();
	}

	public int getActiveCol() {
		return model().getActiveCol();
	}

	public int getActiveRangeIndex() {
		return model().getActiveIndex();
	}

	/** The position of the active cell within the active range, counted along its rows. */
	public int getActiveCellIndex() {
		if (size() == 0)
			return 0;
		CellRect range = get(getActiveRangeIndex());
		return (getActiveRow() - range.getFirstRow()) * range.getColCount() + getActiveCol() - range.getFirstCol();
	}

	/** The selection is shown anew. */
	@Override
	public void invalidate() {
		super.invalidate();
		if (container != null && container.getSheetView() != null)
			model().markDirty();
	}

	/** True when objects of the sheet are selected rather than cells. */
	public boolean hasSelection() {
		return model().hasSelection();
	}

	public boolean canEdit() {
		return model().canEdit();
	}
}
