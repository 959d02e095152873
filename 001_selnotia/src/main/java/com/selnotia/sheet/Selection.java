package com.selnotia.sheet;

/**
 * The selection of a sheet view as the engine, the printers and the mouse tools read it: the
 * ranges of the active pane's selection as a range list, with its active cell. It follows the
 * view: the active sheet and pane it shows are the ones read.
 */
public class Selection extends RangeList {
	private final DrawingContainer container;
	/** The cell the mouse tools move while they extend the selection. */
	public final Cursor cursor = new Cursor();

	/** The active cell of the selection, as a cursor the tools move. */
	public class Cursor {
		public CellPosition getCell() {
			return model().active;
		}
	}

	Selection(DrawingContainer container) {
		this.container = container;
	}

	/** The selection of the active pane of the sheet shown. */
	public SelectionModel model() {
		return container.getSheetView().getSelection();
	}

	@Override
	public int size() {
		return model().getAreaCount();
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
	public CellRect getRange(int i) {
		return get(i);
	}

	public int getRangeCount() {
		return size();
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

	public CellArea getArea(int index) {
		return model().getArea(index);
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

	/** Selects one range with the active cell and the anchor given. */
	public void select(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow, int anchorCol) {
		model().setSelection(row1, col1, row2, col2, activeRow, activeCol, anchorRow, anchorCol);
	}

	/**
	 * Selects one range with the active cell at activeRow, activeCol; the range and cell indexes
	 * are those the active cell had.
	 */
	public void setRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int rangeIndex, int cellIndex) {
		model().setSelection(row1, col1, row2, col2, activeRow, activeCol, row1, col1);
	}

	public void setActiveCell(int row, int col) {
		model().setActiveCell(row, col);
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
	public void invalidate() {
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
