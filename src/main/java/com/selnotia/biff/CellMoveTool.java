/*
 * Runs a drag that moves the single selected cell range. beginMove records whether the host was
 * selected and selects the drawing object under the pointer. updateMove accepts the drag only when
 * the pointer is on, or within 4 units of, the range border, and it stores the range corners, the
 * active cell and a drag anchor. applyMove turns the pointer position into a limited row and
 * column offset and reselects the shifted range. commitMove writes the cells to their new place.
 * All of these calls share the fields, so they depend on this order.
 */
package com.selnotia.biff;

import com.selnotia.draw.DirtyRect;
import com.selnotia.print.InteractionState;
import com.selnotia.util.XlsException;

public class CellMoveTool extends InteractionState {

	/**
	 * Set in beginMove; commitMove uses it to choose both the command code and which of the two
	 * writes it performs.
	 */
	boolean wasSelected;
	CellPoint offset = new CellPoint();
	CellPoint moveBase = new CellPoint();
	CellPoint dragPoint = new CellPoint();
	CellPoint startPoint = new CellPoint();
	CellPoint topLeft = new CellPoint();
	CellPoint bottomRight = new CellPoint();
	/**
	 * Snapshot of the selected range taken when the drag is accepted; offsets are measured from
	 * its corners, and it is the source range for commitMove.
	 */
	CellRange2 hitCell = new CellRange2();
	Selection sheetDrawing;
	/**
	 * Set only by beginMove; updateMove declares a local variable of the same name, so it leaves
	 * this field unchanged.
	 */
	int objectIndex;

	/**
	 * start a move: remember the selection state and the object under the
	 * pointer
	 */
	@Override
	public boolean beginMove() {

		wasSelected = host.isSelected();
		Book book = (Book) host.getBook();
		Selection sel = book.getActiveSelection();
		sheetDrawing = sel.isSheetTargetValid(book.getActiveSheet());
		// Stays true for the whole drag; commitMove clears it.
		sel.deferred = true;
		book.setSelectedObject(objectIndex = book.findObjectIndex(getCol(), getRow()));
		setKind((short) 0);
		return true;
	}

	/** start dragging when the pointer is on the border of the single selected range */
	@Override
	public boolean updateMove() {

		Book book = (Book) host.getBook();
		Selection sel = book.getActiveSelection();
		SheetView view = (SheetView) host;
		DirtyRect bounds = new DirtyRect();
		boolean hit = false;
		if (book.getActiveSheet().isEditable() && sel.canEdit() && !Book.isProtected() && !view.isReadOnly()) {
			int selectionFrom = 0;
			if (sel.getSelectionCount() == 1) {
				SelectedRange range = sel.getRangeAt(selectionFrom);
				startPoint.assign(sel.getActiveCell());
				topLeft.set(range.getStartRow(), range.getStartCol());
				bottomRight.set(range.getEndRow(), range.getEndCol());
				hitCell.setFrom(range);
				offset.set(0, 0);
				int col = getCol();
				int row = getRow();
				int objectIndex = book.findObjectIndex(col, row);
				if (objectIndex >= 0
						&& book.getDrawingObject(objectIndex, 127).hitTest(hitCell.getFirstRow(),
								hitCell.getFirstCol(), hitCell.getLastRow(), hitCell.getLastCol(), bounds, true, true)) {

					// Snaps the bounds out to the pointer when the pointer is less than 4 away;
					// for example left 10 and col 7 give a distance of 3, so left becomes 7. right
					// and bottom are exclusive, so right - 1 is the last column.
					if (bounds.left > col && bounds.left - col < 4) {
						bounds.left = col;
					} else if (col > bounds.right - 1 && col - (bounds.right - 1) < 4) {
						bounds.right = col + 1;
					}
					if (bounds.top > row && bounds.top - row < 4) {
						bounds.top = row;
					} else if (row > bounds.bottom - 1 && row - (bounds.bottom - 1) < 4) {
						bounds.bottom = row + 1;
					}
					// After snapping, the pointer must lie on an edge row or column, not inside
					// the bounds.
					if (bounds.contains(col, row)
							&& (col == bounds.left || col == bounds.right - 1 || row == bounds.top || row == bounds.bottom - 1)) {
						// the hit is on a boundary.
						dragPoint.copyFrom(startPoint);
						// dragTo adjusts the anchor copied from the active cell. moveBase and
						// offset are then reset, so applyMove measures from this anchor.
						book.getDrawingObject(objectIndex, 0).dragTo(col, row,
								dragPoint, false, false);
						range.setBounds(dragPoint);
						moveBase.copyFrom(dragPoint);
						offset.set(0, 0);
						hit = true;
					}
				}
			}
		}
		return hit;
	}

	/** move the selection by the current drag offset */
	@Override
	public boolean applyMove() {
		Book book = (Book) host.getBook();
		if (!isCancelled()) {
			// The anchor is reset before every call so that each pointer position gives an offset
			// from the start of the drag, not from the previous step.
			moveBase.copyFrom(dragPoint);
			book.getDrawingObject(objectIndex, 127).dragTo(getCol(), getRow(), moveBase, shiftDown, ctrlDown);

			offset.setDelta(moveBase, dragPoint);

			CellPoint rsd = new CellPoint();
			rsd.resolve(hitCell.getFirstRow(), hitCell.getFirstCol(), offset);

			// keep the top left corner of the moved range at or after the object's origin
			int rowStart = book.getDrawingObject(objectIndex, 0).rows.getOrigin();
			int colStart = book.getDrawingObject(objectIndex, 0).cols.getOrigin();
			if (rsd.getCol() < colStart) {
				offset.col += (colStart - rsd.getCol());
				// The shortfall is added to the offset, which moves it toward zero; for example, a
				// column 3 before colStart turns -8 into -5. The cap at 0 stops this correction
				// from producing a move in the opposite direction.
				if (offset.col > 0) {
					offset.col = 0;
				}
			}
			if (rsd.getRow() < rowStart) {
				offset.row += (rowStart - rsd.getRow());
				if (offset.row > 0) {
					offset.row = 0;
				}
			}
			// keep the bottom right corner inside the sheet limits
			rsd.resolve(hitCell.getLastRow(), hitCell.getLastCol(), offset);
			if (rsd.getCol() > 32767) {
				offset.col -= (rsd.getCol() - 32767);
			}
			if (rsd.getRow() > 1073741823) {
				offset.row -= (rsd.getRow() - 1073741823);
			}
			// The active cell shifts by the same offset and is used as both corners of the active
			// range.
			int r2 = startPoint.getRow() + offset.getRow();
			int c2 = startPoint.getCol() + offset.getCol();
			book.getActiveSelection().setSelectionChecked(topLeft.getRow() + offset.getRow(),
					topLeft.getCol() + offset.getCol(), bottomRight.getRow() + offset.getRow(),
					bottomRight.getCol() + offset.getCol(), r2, c2, r2, c2);
			book.refreshSelection();
		}
		return true;
	}

	// finish the move by moving the cells; on failure restore the prior selection
	@Override
	public boolean commitMove() {
		setKind((short) 29);
		SheetView view = (SheetView) host;
		Book book = view.book;
		book.beginEdit();
		Selection sel = book.getActiveSelection();
		sel.deferred = false;
		// When the offset is zero, nothing is written, so a press without a drag leaves the cells
		// unchanged.
		if (offset.getRow() != 0 || offset.getCol() != 0) {
			RangeWriter range = view.getRangeWriter();

			try {
				range.write(hitCell, (short) 47);
				range.write(sel.getRangeAt(0), (short) 47);
				if (view.isRecording()) {
					EditCommand command = null;
					if (wasSelected) {
						command = EditCommand.create(book, 1073741922);
					} else {
						command = EditCommand.create(book, 1073741923);
					}
					view.addCommand(command);
				}
				if (wasSelected) {
					range.write(sel.getRangeAt(0), hitCell, (short) 0, false, (short) 7);
				} else {
					range.write(hitCell.getFirstRow(), hitCell.getFirstCol(), hitCell.getLastRow(), hitCell.getLastCol(),
							offset.getRow(), offset.getCol(), false, false, true, 0);
				}
				sel.updateMergedAreas();
			} catch (XlsException e) {
				sel.setSelectionChecked(topLeft.getRow(), topLeft.getCol(), bottomRight.getRow(), bottomRight.getCol(),
						startPoint.getRow(), startPoint.getCol(), startPoint.getRow(), startPoint.getCol());
				book.reportError(e);
			}
			view.refreshView();
		}
		return true;
	}

	CellMoveTool(SheetView view) {
		super(view, (short) 29, true);
	}

}
