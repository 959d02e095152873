/*
 * Fills cells by dragging a small handle at the bottom-right corner of a single selected range.
 * hitTest checks whether the pointer is in that handle box, and if so records the range and an
 * anchor at its last cell. onPress stores the block under the pointer and the step sizes of the
 * current selection. onMove extends the active cell from the anchor along one axis, in whole
 * steps. onRelease pastes the original selection over the captured range and, with borders shown,
 * auto-fills a neighbouring region. onMove and onRelease depend on the fields that hitTest and
 * onPress fill.
 */
package com.selnotia.sheet;

import com.selnotia.util.Collections;
import com.selnotia.graphics.Session;
import com.selnotia.core.BookException;
import com.selnotia.view.InputState;

/**
 * Handler for selecting cell ranges
 */
class RangeSelectTool extends com.selnotia.ui.Handler {
    /**
     * range holds the selection captured by hitTest, and anchor is its last cell.
     */
    CellRect range = new CellRect();
    CellPosition anchor = new CellPosition();
    RangeList selection;
    /**
     * The steps default to 1 and take the range's steps only when a record lies in it; cellIndex
     * is the block found on press.
     */
    int stepX, stepY, cellIndex;

    RangeSelectTool(CellEditor editor) {
        super(editor, (short) 28, true);
    }

    @Override
    public boolean onPress() {
        final DrawingContainer container = (DrawingContainer) handler.getContainer();
        cellIndex = container.getCellIndexAt(getX(), getY());
        container.setActiveIndex(cellIndex);
        // Only the first filtered range is examined for steps.
        selection = container.getSelectedRanges().filter(container.getOptions());
        stepX = stepY = 1;

        SheetModel sheet = container.getSheet();
        SelectedRange target = selection.get(0);
        Collections.RecordIterator records = sheet.findRecords(target.getFirstRow(), target.getFirstCol(), target.getLastRow(), target.getLastCol());
        // The steps come from the first record that the target contains; the iterator is closed
        // whether or not one was found.
        while (records.hasNext()) {
            if (target.containsRecord((CellRecord) records.next())) {
                stepX = target.getStepX();
                stepY = target.getStepY();
                break;
            }
        }
        records.close();
        return true;
    }

    @Override
    public boolean hitTest() {
        CellEditor cellEditor = (CellEditor) handler;
        DrawingContainer container = (DrawingContainer) getContainer();
        SelectionRanges selectedRanges = container.getSelectedRanges();

        boolean moved = false;
        Session session = new Session();
        if (container.getOptions().isRangeMove() && selectedRanges.isMovable()) {
            //only when not busy and not editing
            boolean enable = !DrawingContainer.isBusy() && !cellEditor.isEditing();

            if (enable) {
                //there is only one selected range
                if (selectedRanges.size() == 1) {
                    this.range.setFrom(selectedRanges.get(0));
                    PageLayout spread = container.getBlock(container.getCellIndexAt(getX(), getY()), 127);
                    if (spread.collectCells(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(), this.range.getLastCol(), session, true, true)) {
                        // Turns the range's screen rectangle into a box starting one pixel inside
                        // its bottom-right corner and ending five beyond it. Example: right 200
                        // and bottom 100 give x from 199 to 205 and y from 99 to 105.
                        session.left = session.right - 1;
                        session.right += 5;
                        session.top = session.bottom - 1;
                        session.bottom += 5;

                        moved = session.contains(getX(), getY());
                        if (moved) {
                            //set drag filling anchor as current cell
                            anchor.setPosition(this.range.getLastRow(), this.range.getLastCol());
                            // The selection is reset to the same bounds, keeping its active cell
                            // and indexes.
                            selectedRanges.setRange(this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(), this.range.getLastCol(), selectedRanges.getActiveRow(), selectedRanges.getActiveCol(), selectedRanges.getActiveRangeIndex(), selectedRanges.getActiveCellIndex());
                        }
                    }
                }

            }

        }
        return moved;
    }

    @Override
    public boolean onMove() {
        //current action is canceled
        if (isCanceled()) return false;

        final DrawingContainer container = (DrawingContainer) getContainer();
        CellPosition ref = container.getSelectedRanges().cursor.getCell();

        int cx = getX();
        int cy = getY();
        // With multiple blocks, the block under the pointer is searched; otherwise the one fixed
        // on press is kept.
        int index = (container.getOptions().isMultiBlock()) ? container.findCellIndexAt(cx, cy, true) : cellIndex;
        container.getBlock(index, 127).locate(getX(), getY(), ref, shiftDown, controlDown);

        //get drag filling area
        int endRow = ref.getRow();
        int endColumn = ref.getCol();
        // The end is kept from going above or left of the anchor, then only the axis with the
        // larger distance is kept. Example: anchor (10,3) and pointer (14,5) give a column gain of
        // 2 and a row gain of 4, so the end becomes row 14, column 3.
        if (endColumn < anchor.getCol()) {
            endColumn = anchor.getCol();
        }
        if (endRow < anchor.getRow()) {
            endRow = anchor.getRow();
        }
        if ((endColumn - anchor.getCol()) >= (endRow - anchor.getRow())) {
            endRow = anchor.getRow();
        } else {
            endColumn = anchor.getCol();
        }

        int start_row = selection.get(0).getFirstRow();
        int start_col = selection.get(0).getFirstCol();

        // Snaps the end to a whole number of steps from the range start, with stepX applied to
        // rows and stepY to columns. Example: start row 2, endRow 6 and stepX 2 give 2 +
        // (6-2+2)/2*2 - 1 = 7.
        int end_row = start_row + (endRow - start_row + stepX) / stepX * stepX - 1;
        int end_col = start_col + (endColumn - start_col + stepY) / stepY * stepY - 1;

        ((CellEditor) handler).setActiveCell(end_row, end_col, index);
        return true;
    }

    @Override
    public boolean onRelease() {
        CellEditor cellEditor = (CellEditor) handler;
        DrawingContainer container = cellEditor.owner;

        // Redraw is suspended first, and both exits call transactionEnded.
        container.suspendRedraw();

        // Intersections of the current first selected range with the captured range; when there
        // are none, nothing is pasted and false is returned.
        CellRect[] ranges = container.getSelectedRanges().get(0).getIntersections(this.range);
        container.getSheet();
        if (ranges.length != 0) {
            try {

                SheetGroupEditor group = cellEditor.getFormulaBuilder();
                //check locked cells only when protected
                group.checkLockedRange(this.range, (short) 47);
                // Both the captured range and the first intersection are checked before the paste.
                group.checkLockedRange(ranges[0], (short) 47);

                if (cellEditor.needsHandle()) {
                    cellEditor.restoreHandle(ObjectHandle.comboByIndex(container, 1073741919));
                }

                // The first intersection is pasted into the captured range.
                group.pasteRange(ranges[0], this.range, (short) 0, false, (short) 7);

                if (container.getOptions().isShowBorders()) {
                    // Which neighbouring region is auto-filled depends on whether the captured
                    // range starts at the intersection's last row or at its last column.
                    if (this.range.getFirstRow() == ranges[0].getLastRow()) {
                        group.autoFillRegion(ranges[0].getFirstRow(), ranges[0].getFirstCol() - 1, 0, ranges[0].getStepY(), 0,
                                ranges[0].getFirstCol() - 1, this.range.getStepY());
                    } else if (this.range.getFirstCol() == ranges[0].getLastCol()) {
                        group.autoFillRegion(ranges[0].getFirstRow() - 1, ranges[0].getFirstCol(),
                                ranges[0].getStepX(), 0, ranges[0].getFirstRow() - 1, 0, this.range.getStepX());
                    }
                }
            } catch (BookException e) {
                // Errors with code 1 are not reported.
                if (e.getCode() != 1) {
                    container.reportError(e);
                }
            }
            // repaints again, as the end of a book's transaction does after transactionStarted
            container.transactionEnded(false);
            return true;
        } else {
            container.transactionEnded(false);
            return false;
        }
    }
}
