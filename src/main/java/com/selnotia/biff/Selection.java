/*
 * Tracks a sheet view's cell selection: the ranges kept by SelectionBase, which of them is active,
 * the active cell, an anchor, the two corners of the active range, and a shape selection held
 * through auxHolder. A suspend counter makes onRowChanged ignore range-list notifications while
 * this class changes ranges itself. A batch counter holds repaint requests until the outermost
 * endBatch. Edits pass through setSelectionChecked, which checks sheet permissions, or
 * setSelection, which does not. Both finish in updateMergedAreas, which grows the active range
 * around shapes and moves the active cell to the top-left of a merged area. moveActiveCell walks
 * the active cell through the ranges, skipping hidden rows, hidden columns and protected cells.
 */
package com.selnotia.biff;

import com.selnotia.Sheet;
import com.selnotia.chart.ref.MetaRowSource;
import com.selnotia.biff.ref.RowSource;
import com.selnotia.core.AuxHolder;
import com.selnotia.core.AuxItem;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.core.ExceptionUtil;
import com.selnotia.core.Notifier;
import com.selnotia.sheet.SheetException;
import com.selnotia.util.XlsException;
import com.selnotia.draw.ShapeIndex;
import com.selnotia.picture.DrawObject;
import com.selnotia.drawing.DrawingHost;
import com.selnotia.picture.Renderer;
import com.selnotia.picture.ShapeSelection;

public class Selection extends SelectionBase implements Renderer {
    /**
     * Scratch range reused by updateMergedAreas, so its contents are overwritten on each call.
     */
    CellRange2 tempRange = new CellRange();
    /**
     * Scratch copy of the working range, used by updateMergedAreas to test each shape.
     */
    CellRange2 scanRange = new CellRange2();
    /**
     * Nesting depth of beginBatch/endBatch; while it is above zero, repaint requests only set
     * pendingRefresh.
     */
    private int batchDepth = 0;
    /**
     * Nonzero while this class is changing ranges, so onRowChanged ignores the notifications;
     * every suspend call must be matched by a resume on each return path.
     */
    private int suspendCount = 0;
    private boolean pendingRefresh = false;
    /**
     * When true, updateMergedAreas only repaints and skips both the shape scan and the merged-cell
     * snapping.
     */
    boolean deferred;
    /**
     * Target stored by setPendingTarget; -1 in either coordinate means no target, and
     * isSheetTargetValid then returns false. Selection changes reset both values to -1.
     */
    int pendingRow = -1;
    int pendingCol = -1;
    /**
     * Index of the active range; setSelection briefly sets it one past the last range before the
     * new range is added.
     */
    int activeIndex;
    /**
     * Separate range list whose cell 0 is kept equal to activeCell by setActiveCell and
     * selectCellWithin.
     */
    private SelectionBase rangeList;
    private final CellPos activeCell = new CellPos();
    /**
     * Corners of the active range as last set; extendTo moves only rangeEnd.
     */
    final CellPos rangeStart = new CellPos();
    final CellPos rangeEnd = new CellPos();
    /**
     * Cell that moveActiveCell starts from; it is set apart from the active cell, so the two may
     * differ.
     */
    final CellPos anchorCell = new CellPos();
    private final AuxHolder auxHolder;
    /**
     * Cleared by reset and copied by copyFrom; otherwise only exposed through its getter.
     */
    private SelectionBase shadowRanges;
    /**
     * Source of the sheet data, protection flags and view limits, and the target of repaint
     * invalidations.
     */
    final transient SheetView sheetView;
    private MetaRowSource painter;

    private boolean isSuspended() {
        return suspendCount != 0;
    }

    private void suspend() {
        suspendCount++;
    }

    private void resume() {
        suspendCount--;
    }

    /**
     * Reacts to range-list notifications unless suspended. Type 1 at the active index reloads the
     * corners, anchor and active cell from that range. Type 3 below the active index shifts
     * activeIndex down by one so it keeps pointing at the same range. Type 3 at the active index,
     * and type 0, make the last range active. Every other type is ignored.
     */
    @Override
    void onRowChanged(int type, int index) {
        if (!isSuspended()) {
            switch (type) {
                case 0:
                    break;
                case 1:
                    if (index == activeIndex) {
                        CellRange range = rangeAt(activeIndex);
                        rangeStart.setRowCol(range.getTopRow(), range.getLeftCol());
                        rangeEnd.setRowCol(range.getBottomRow(), range.getRightCol());
                        anchorCell.setFromRange(range);
                        activeCell.setFromRange(range);
                        // The rangeList is given a fresh single-cell range at the new active cell.
                        rangeList.replaceRange(new CellRange2(activeCell));
                    }
                    return;
                case 3:
                    if (index != activeIndex) {
                        if (index < activeIndex) {
                            activeIndex--;
                        }
                        return;
                    }
                    break;
                default:
                    return;
            }
            // With no ranges left, activeIndex becomes 0 and the corners and anchor go to (0,0),
            // while activeCell keeps its old value.
            activeIndex = getSelectionCount() - 1;
            if (activeIndex < 0) {
                activeIndex = 0;
                rangeStart.setRowCol(0, 0);
                rangeEnd.setRowCol(0, 0);
                anchorCell.setRowCol(0, 0);
            } else {
                CellRange range = rangeAt(activeIndex);
                rangeStart.setRowCol(range.getTopRow(), range.getLeftCol());
                rangeEnd.setRowCol(range.getBottomRow(), range.getRightCol());
                anchorCell.setFromRange(range);
                activeCell.setFromRange(range);
                rangeList.replaceRange(new CellRange2(activeCell));
            }
        }
    }

    public SelectionBase getShadowRanges() {
        return shadowRanges;
    }

    /**
     * Pending work is flushed and the shadow ranges are cleared before the base state is reset.
     */
    @Override
    void reset() {
        flushPending();
        shadowRanges.clear();
        super.reset();
    }

    public boolean isSheetTargetValid(Sheet sheet) {
        if (pendingRow < 0 || pendingCol < 0)
            return false;
        return validateTarget(sheet) == 0;
    }

    /**
     * Returns 0 only when the selection is one 1x1 range with no flag, more than zero content and
     * an existing filled cell; otherwise returns 35. For example, a 2x1 range returns 35.
     */
    int validateTarget(Sheet sheet) {
        short errorCode = 35;
        if (!hasContent() || hasFlag() || getSelectionCount() > 1)
            return errorCode;
        CellRange range = rangeAt(0);
        if (range.rowSpan() != 1 || range.colSpan() != 1)
            return errorCode;
        CellRecord cell = sheet.getCell(range.getTopRow(), range.getLeftCol());
        return cell != null && cell.isFilled() ? 0 : errorCode;
    }

    /**
     * Selects one cell, with the active cell and the anchor on it.
     */
    @Override
    public void selectCell(int row, int col) {
        setSelection(row, col, row, col, row, col, row, col);
    }

    /**
     * The active cell and the anchor go to the top-left corner.
     */
    @Override
    public void selectBounds(int top, int left, int bottom, int right) {
        setSelection(top, left, bottom, right, top, left, top, left);
    }

    @Override
    public void selectRange(CellRange range) {
        selectBounds(range.getTopRow(), range.getLeftCol(), range.getBottomRow(), range.getRightCol());
    }

    /**
     * If the cell lies in the active range (or nothing is selected) it becomes
     * the active cell, otherwise the notifier is told about the change.
     */
    void selectCellWithin(int row, int col, int index, Notifier notifier) {
        suspend();
        // The pending target is cleared and activeIndex is set to the given index whichever branch
        // runs.
        pendingRow = -1;
        pendingCol = -1;
        activeIndex = index;
        // When the cell is outside the active range, only the notifier is told and the ranges stay
        // unchanged. The else branch covers both an empty selection and a cell inside the active
        // range.
        if (getSelectionCount() != 0 && !getActiveRange2().contains(row, col)) {
            notifyAll(notifier);
            notifyBounds(0, 0, 0, 0, notifier);
            notifyCell(0, 0, 0, notifier);
        } else {
            syncBounds(row, col);
            activeCell.setRowCol(row, col);
            rangeList.setCellAt(0, activeCell);
            anchorCell.setRowCol(row, col);
            markDirty();
        }
        resume();
    }

    /**
     * Adds a range with no permission check, sets its corners, active cell and anchor, and makes
     * it the active range. An OutOfMemoryError is caught so that resume still runs and the suspend
     * count stays balanced.
     */
    public void setSelection(int top, int left, int bottom, int right, int activeRow, int activeCol, int anchorRow,
                             int anchorCol) {
        suspend();
        hasSelectedShapes();
        try {
            setActiveCell(activeRow, activeCol);
            rangeStart.setRowCol(top, left);
            rangeEnd.setRowCol(bottom, right);
            anchorCell.setRowCol(anchorRow, anchorCol);
            clampToSheet(rangeStart, rangeEnd);
            // activeIndex is set to the current count before applyRange runs; updateMergedAreas
            // acts only if applyRange has made the count exceed it.
            activeIndex = getSelectionCount();
            super.applyRange(rangeStart, rangeEnd);
            updateMergedAreas();
        } catch (OutOfMemoryError ignored) {
        }
        resume();
    }

    /**
     * Calls pos.nextRow(step) until the row it returns is hidden no longer or falls outside
     * 0..MAX_ROW. The returned row may be out of range, which callers detect by comparing it with
     * their bounds.
     */
    private int nextVisibleRow(CellPos pos, int step) {
        int row;
        for (row = pos.nextRow(step); row >= 0 && row <= CellRange2.MAX_ROW && sheetView.getData().isRowHidden(row);
             row = pos.nextRow(step)) {
        }
        return row;
    }

    /**
     * Same walk as nextVisibleRow, over columns and up to MAX_COL.
     */
    private int nextVisibleCol(CellPos pos, int step) {
        int col;
        for (col = pos.nextCol(step); col >= 0 && col <= CellRange2.MAX_COL && sheetView.getData().isColHidden(col);
             col = pos.nextCol(step)) {
        }
        return col;
    }

    /**
     * Moves the active cell one step from the anchor, by column or by row, forward or backward,
     * wrapping inside the active range and then into the next or previous range when there are
     * several. Hidden rows and columns are skipped. Under protection, hidden cells are skipped and
     * whole hidden blocks are jumped. Merged areas are entered only at an accepted corner. All of
     * this runs in one batch, so at most one repaint follows.
     */
    public void moveActiveCell(boolean byColumn, boolean backward) {
        beginBatch();
        SheetData data = sheetView.getData();
        WorkbookContext book = data.getBook();
        CellPos start = new CellPos(anchorCell);
        int oldIndex = activeIndex;
        // The merged area at the start is checked against the active range to decide whether
        // movement may roam the whole sheet.
        CellRange2 startMerge = data.getMergedCell(start.row, start.col);
        CellRange2 bounds = new CellRange2(getActiveRange2());
        boolean respectMerges = true;
        // A single cell, or a single range touching the merged area at the anchor, lets
        // movement roam the whole sheet. Merged areas are then entered at their leading edge
        // instead of their top-left.
        if ((bounds.getRowCount() == 1 && bounds.getColCount() == 1 || startMerge != null && bounds.intersects(startMerge)) && getSelectionCount() == 1
                && (byColumn || sheetView.allowsAutoMerge())) {
            bounds.setBounds(0, 0, CellRange2.MAX_ROW, CellRange2.MAX_COL);
            respectMerges = false;
        }
        // When the bounds report a row limit, their rows become the view's first to last row;
        // columns are treated the same way below.
        if (bounds.hasRowLimit()) {
            bounds.setRowRange(sheetView.getFirstRow(), sheetView.getLastRow());
        }
        if (bounds.hasColLimit()) {
            bounds.setColRange(sheetView.getFirstCol(), sheetView.getLastCol());
        }
        // Widening the bounds to include the start lets the wrapping walk get back to it and stop.
        bounds.include(start);
        CellPos pos = new CellPos(start);
        boolean rowsLocked = false;
        boolean colsLocked = false;
        boolean isProtected = sheetView.getData().isProtected();
        ActiveArea activeRange = sheetView.getData().getActiveRange();
        if (isProtected) {
            // When the row lock applies, trailing hidden row blocks are trimmed from the bottom of
            // the bounds, but never above the largest of the top row, start row and active-area
            // row. For example, bottom 20 inside a hidden block of rows 10..20 becomes 9 if that
            // lower limit is 9 or less. rowsLocked is kept for the skipping rules further down.
            if (rowsLocked = sheetView.getData().rowLock.isLocked(sheetView.getData().cursorPos)) {
                int minRow = bounds.getTopRow();
                if (minRow < start.getRow()) {
                    minRow = start.getRow();
                }
                if (minRow < activeRange.getRow()) {
                    minRow = activeRange.getRow();
                }
                while (bounds.getBottomRow() > minRow) {
                    RowNode rowInfo = sheetView.getData().getRowInfo(bounds.getBottomRow());
                    if (!rowInfo.getFormat().hidden) {
                        break;
                    }
                    bounds.setBottomRow(rowInfo.getFirst() - 1);
                    if (bounds.getBottomRow() < minRow) {
                        bounds.setBottomRow(minRow);
                    }
                }
            }
            // Same trimming for trailing hidden column blocks on the right, using the column lock.
            if (colsLocked = sheetView.getData().colLock.isLocked((BookModel) book)) {
                int minCol = bounds.getLeftCol();
                if (minCol < start.getCol()) {
                    minCol = start.getCol();
                }
                if (minCol < activeRange.getCol()) {
                    minCol = activeRange.getCol();
                }
                while (bounds.getRightCol() > minCol) {
                    RowNode colInfo = sheetView.getData().getColInfo(bounds.getRightCol());
                    if (!colInfo.getFormat().hidden) {
                        break;
                    }
                    bounds.setRightCol(colInfo.getFirst() - 1);
                    if (bounds.getRightCol() < minCol) {
                        bounds.setRightCol(minCol);
                    }
                }
            }
        }
        // Each pass moves pos one step with wrapping, then either stops on an acceptable cell or
        // continues.
        while (true) {
            if (backward) {
                // Backward at the top-left corner: with several ranges the previous one (wrapping
                // to the last) becomes active, its bounds limited from the view's first visible
                // row and column, and pos jumps to its bottom-right corner.
                if (pos.isAt(bounds.getTopRow(), bounds.getLeftCol())) {
                    if (getSelectionCount() > 1) {
                        if (--activeIndex < 0) {
                            activeIndex = getSelectionCount() - 1;
                        }
                        bounds.setFrom(getActiveRange2());
                        if (bounds.hasRowLimit()) {
                            bounds.setRowRange(sheetView.getFirstVisibleRow(), sheetView.getLastRow());
                        }
                        if (bounds.hasColLimit()) {
                            bounds.setColRange(sheetView.getFirstVisibleCol(), sheetView.getLastCol());
                        }
                    }
                    pos.setRowCol(bounds.getBottomRow(), bounds.getRightCol());
                } else if (byColumn) {
                    if (nextVisibleCol(pos, -1) < bounds.getLeftCol()) {
                        pos.setCol(bounds.getRightCol());
                        if (nextVisibleRow(pos, -1) < bounds.getTopRow()) {
                            pos.setRow(bounds.getBottomRow());
                        }
                    }
                } else if (nextVisibleRow(pos, -1) < bounds.getTopRow()) {
                    pos.setRow(bounds.getBottomRow());
                    if (nextVisibleCol(pos, -1) < bounds.getLeftCol()) {
                        pos.setCol(bounds.getRightCol());
                    }
                }
            } else if (pos.isAt(bounds.getBottomRow(), bounds.getRightCol())) {
                if (getSelectionCount() > 1) {
                    if (++activeIndex == getSelectionCount()) {
                        activeIndex = 0;
                    }
                    bounds.setFrom(getActiveRange2());
                    if (bounds.hasRowLimit()) {
                        bounds.setRowRange(sheetView.getFirstVisibleRow(), sheetView.getLastRow());
                    }
                    if (bounds.hasColLimit()) {
                        bounds.setColRange(sheetView.getFirstVisibleCol(), sheetView.getLastCol());
                    }
                }
                pos.setRowCol(bounds.getTopRow(), bounds.getLeftCol());
            } else if (byColumn) {
                if (nextVisibleCol(pos, 1) > bounds.getRightCol()) {
                    pos.setCol(bounds.getLeftCol());
                    if (nextVisibleRow(pos, 1) > bounds.getBottomRow()) {
                        pos.setRow(bounds.getTopRow());
                    }
                }
            } else if (nextVisibleRow(pos, 1) > bounds.getBottomRow()) {
                pos.setRow(bounds.getTopRow());
                if (nextVisibleCol(pos, 1) > bounds.getRightCol()) {
                    pos.setCol(bounds.getLeftCol());
                }
            }
            // A full cycle that returns to the start stops there, so the start cell is selected
            // again.
            if (pos.compareTo(start) == 0) {
                break;
            }
            // Without permission 1024 on a protected sheet, an existing cell with a hidden format
            // is skipped one step at a time. An empty cell is jumped over as a block when rows and
            // columns are both locked or its temporary format is hidden.
            if (isProtected && !data.isAllowed(1024)) {
                CellRecord cell = sheetView.getData().getCell(pos.getRow(), pos.getCol());
                if (cell != null) {
                    if (cell.getFormat().hidden) {
                        continue;
                    }
                } else if (colsLocked && rowsLocked
                        || sheetView.getData().getTmpFormat(pos.getRow(), pos.getCol(), 2).hidden) {
                    // skip over whole locked rows or columns instead of stepping cell by cell
                    int row = pos.getRow();
                    int col = pos.getCol();
                    // Backward jumps go to the first column or row of the current block, but not
                    // onto or before the active area's column or row. They also stop one past the
                    // start, so the next step lands on the start and the loop ends.
                    if (backward) {
                        if (byColumn) {
                            if (col > activeRange.getCol() + 1) {
                                col = data.getColInfo(col).getFirst();
                                if (row == start.getRow() && pos.getCol() > start.getCol() && col <= start.getCol()) {
                                    col = start.getCol() + 1;
                                }
                                if (col <= activeRange.getCol()) {
                                    col = activeRange.getCol() + 1;
                                }
                            }
                            if (col <= bounds.getLeftCol()) {
                                col = bounds.getLeftCol();
                                if (row > activeRange.getRow() + 1 && row > bounds.getTopRow()) {
                                    row = data.getRowInfo(row).getFirst();
                                    if (pos.getRow() > start.getRow() && row <= start.getRow()
                                            && bounds.containsPos(start)) {
                                        row = start.getRow() + 1;
                                    }
                                    if (row <= activeRange.getRow()) {
                                        row = activeRange.getRow() + 1;
                                    }
                                    if (row < bounds.getTopRow()) {
                                        row = bounds.getTopRow();
                                    }
                                }
                            }
                        } else {
                            if (row > activeRange.getRow() + 1) {
                                row = data.getRowInfo(row).getFirst();
                                if (col == start.getCol() && pos.getRow() > start.getRow() && row <= start.getRow()) {
                                    row = start.getRow() + 1;
                                }
                                if (row <= activeRange.getRow()) {
                                    row = activeRange.getRow() + 1;
                                }
                            }
                            if (row <= bounds.getTopRow()) {
                                row = bounds.getTopRow();
                                if (col > activeRange.getCol() + 1 && col > bounds.getLeftCol()) {
                                    col = data.getColInfo(col).getFirst();
                                    if (pos.getCol() > start.getCol() && col <= start.getCol()
                                            && bounds.containsPos(start)) {
                                        col = start.getCol() + 1;
                                    }
                                    if (col <= activeRange.getCol()) {
                                        col = activeRange.getCol() + 1;
                                    }
                                    if (col < bounds.getLeftCol()) {
                                        col = bounds.getLeftCol();
                                    }
                                }
                            }
                        }
                    } else if (byColumn) {
                        // Forward jumps go to the last column or row of the current block. On the
                        // start's row or column they stop one short of the start, so the next step
                        // reaches it.
                        if (col > activeRange.getCol()) {
                            col = data.getColInfo(col).getLast();
                            if (row == start.getRow() && pos.getCol() < start.getCol() && col >= start.getCol()) {
                                col = start.getCol() - 1;
                            }
                        }
                        if (col >= bounds.getRightCol()) {
                            col = bounds.getRightCol();
                            if (row > activeRange.getRow() && row > bounds.getTopRow()) {
                                row = data.getRowInfo(row).getLast();
                                if (pos.getRow() < start.getRow() && row >= start.getRow()
                                        && bounds.containsPos(start)) {
                                    row = start.getRow() - 1;
                                }
                                if (row > bounds.getBottomRow()) {
                                    row = bounds.getBottomRow();
                                }
                            }
                        }
                    } else {
                        if (row > activeRange.getRow()) {
                            row = data.getRowInfo(row).getLast();
                            if (col == start.getCol() && pos.getRow() < start.getRow() && row >= start.getRow()) {
                                row = start.getRow() - 1;
                            }
                        }
                        if (row >= bounds.getBottomRow()) {
                            row = bounds.getBottomRow();
                            if (col > activeRange.getCol() && col > bounds.getLeftCol()) {
                                col = data.getColInfo(col).getLast();
                                if (pos.getCol() < start.getCol() && col >= start.getCol()
                                        && bounds.containsPos(start)) {
                                    col = start.getCol() - 1;
                                }
                                if (col > bounds.getRightCol()) {
                                    col = bounds.getRightCol();
                                }
                            }
                        }
                    }
                    // The jump is stored and the loop continues, so the merged-area check is not
                    // made here and the next step begins from the block's edge.
                    pos.setRowCol(row, col);
                    continue;
                }
            }
            // An unmerged cell is accepted. A merged cell is accepted at its top-left when merges
            // are respected, or otherwise at its leading edge for the direction: right or bottom
            // edge backward, left or top edge forward.
            CellRange2 merged = data.getMergedCell(pos.getRow(), pos.getCol());
            if (merged == null || (respectMerges ? pos.isAt(merged.getTopRow(), merged.getLeftCol())
                    : backward ? byColumn ? pos.getCol() == merged.getRightCol() : pos.getRow() == merged.getBottomRow()
                    : byColumn ? pos.getCol() == merged.getLeftCol() : pos.getRow() == merged.getTopRow())) {
                break;
            }
        }
        // When the walk moved into another range, the corners are reloaded from that range.
        int newIndex = activeIndex;
        if (newIndex != oldIndex) {
            syncBounds(pos.getRow(), pos.getCol());
        }
        // Index -1 makes selectAtIndex search for a range containing pos, and replace the
        // selection with that single cell if none does.
        if (!getActiveRange2().containsPos(pos)) {
            newIndex = -1;
        }
        selectIndex(pos.getRow(), pos.getCol(), newIndex);
        endBatch(true);
    }

    /**
     * Reset the start and end cell position to the active range, or to the
     * given cell when nothing is selected.
     */
    private void syncBounds(int row, int col) {
        suspend();
        if (getSelectionCount() == 0) {
            rangeStart.setRowCol(row, col);
            rangeEnd.setRowCol(row, col);
        } else {
            CellRange range = getActiveRange2();
            rangeStart.setRowCol(range.getTopRow(), range.getLeftCol());
            rangeEnd.setRowCol(range.getBottomRow(), range.getRightCol());
        }
        resume();
    }

    @Override
    public void clear() {
        suspend();
        clearAll();
        resetRanges();
        hasSelectedShapes();
        pendingRow = -1;
        pendingCol = -1;
        resume();
    }

    /**
     * The copy is built for the given view and filled using the copy information of that view's
     * book.
     */
    public Selection cloneFor(SheetView sheetView) {
        prepareCopy();
        Selection selection = new Selection(sheetView);
        selection.assignFrom(this, sheetView.getData().getBook().copyInfo());
        return selection;
    }

    /**
     * endBatch(false) drops repaint requests made during the copy when this is the outermost
     * batch.
     */
    public void assignFrom(Selection selection, CopyInfo copyInfo) {
        beginBatch();
        copy(selection, copyInfo);
        update();
        endBatch(false);
    }

    /**
     * Shapes count as content even when no range is selected.
     */
    boolean hasContent() {
        return getSelectionCount() > 0 || hasFlag() || hasShapes();
    }

    /**
     * Moves rangeEnd to the given cell. It returns false with nothing changed when permission
     * 16384 is missing, or when permission 1024 is missing and the cell is locked. The column is
     * left alone when the range spans columns 0..32767, and the row when it spans rows
     * 0..1073741823. For example, rows 0..1073741823 with columns 0..5 extend only sideways. It
     * returns true even when nothing moved.
     */
    public boolean extendTo(int row, int col) {
        suspend();
        SheetData data = sheetView.getData();
        if (!data.isAllowed(16384) || !data.isAllowed(1024) && data.isCellLocked(row, col)) {
            resume();
            return false;
        }
        boolean changed = false;
        if ((rangeStart.getCol() != 0 || rangeEnd.getCol() != 32767) && rangeEnd.getCol() != col) {
            rangeEnd.setCol(col);
            changed = true;
        }
        if ((rangeStart.getRow() != 0 || rangeEnd.getRow() != 1073741823) && rangeEnd.getRow() != row) {
            rangeEnd.setRow(row);
            changed = true;
        }
        if (changed)
            updateMergedAreas();
        resume();
        return true;
    }

    public int getActiveCol() {
        return activeCell.col;
    }

    /**
     * ensureValid runs first, so the active cell lies inside the selection before the list is
     * returned.
     */
    public SelectionBase getRangeList() {
        ensureValid();
        return rangeList;
    }

    public CellPosBase getActiveCell() {
        return activeCell;
    }

    public int getActiveRow() {
        return activeCell.row;
    }

    public int getAnchorRow() {
        return anchorCell.row;
    }

    public int getAnchorCol() {
        return anchorCell.col;
    }

    @Override
    public OwnerModel getOwnerModel() {
        return sheetView == null ? null : sheetView.getModel();
    }

    public int getActiveIndex() {
        return activeIndex;
    }

    public int getEndCol() {
        return rangeEnd.col;
    }

    public int getEndRow() {
        return rangeEnd.row;
    }

    /** The corner the selection is extended at, opposite its start. */
    public CellPosBase getEndCell() {
        return rangeEnd;
    }

    public int getDefaultOffset() {
        return 0;
    }

    public CellRange getActiveRange2() {
        return rangeAt(activeIndex);
    }

    /**
     * The range list is updated and a repaint requested only when isLocked reports false.
     */
    @Override
    protected void update() {
        super.update();
        if (!isLocked()) {
            rangeList.update();
            markDirty();
        }
    }

    /**
     * request repaint of the selection
     */
    public void markDirty() {
        requestRepaint();
    }

    /**
     * request repaint, but may not trigger redraw immediately while a batch is open
     */
    private void requestRepaint() {
        // The view is invalidated only when no batch is open; otherwise the request is kept for
        // endBatch.
        if (batchDepth == 0) {
            if (sheetView != null) {
                sheetView.invalidate(256);
            }
        } else {
            pendingRefresh = true;
        }
    }

    /**
     * request batch start
     */
    public void beginBatch() {
        // Only the outermost begin clears pendingRefresh. Each begin also suspends, so
        // onRowChanged ignores changes for the whole batch.
        if (batchDepth++ == 0)
            pendingRefresh = false;
        suspend();
    }

    /**
     * request batch end
     */
    public void endBatch(boolean isForceRefresh) {
        // Must be paired with beginBatch. A repaint happens only when the outermost batch closes,
        // isForceRefresh is true and a request was held. For example, begin, begin, markDirty,
        // endBatch(true), endBatch(true) repaints once, at the second end.
        resume();
        if (--batchDepth == 0) {
            if (isForceRefresh && pendingRefresh) {
                requestRepaint();
            }
            pendingRefresh = false;
        }
    }

    /**
     * auxHolder builds its ShapeSelection bound to this selection only when asked. The range list
     * and shadow ranges start as new, empty SelectionBase objects on the shared context.
     */
    public Selection(SheetView sheetView) {
        super(sheetView.getData().getBook().getResources());
        auxHolder = new AuxHolder() {
            @Override
            protected AuxItem create() {
                return new ShapeSelection(Selection.this);
            }
        };
        this.sheetView = sheetView;
        rangeList = new SelectionBase(getContext());
        shadowRanges = new SelectionBase(getContext());
        resetRanges();
    }

    /**
     * This constructor does not allocate rangeList or shadowRanges; they are assigned only in
     * copyFrom. The view is copied through CopyUtil with the given copy information.
     */
    protected Selection(Selection selection, CopyInfo copyInfo) {
        super(selection, copyInfo);
        auxHolder = new AuxHolder() {
            @Override
            protected AuxItem create() {
                return new ShapeSelection(Selection.this);
            }
        };
        sheetView = (SheetView) CopyUtil.copyObject((Copyable) selection.sheetView, copyInfo);
    }

    @Override
    public Copyable2 duplicate(CopyInfo copyInfo) {
        return new Selection(this, copyInfo);
    }

    /**
     * Requires at least one range. The first range becomes active, with the active cell and the
     * anchor at its top-left corner.
     */
    private void resetToFirst() {
        activeIndex = 0;
        CellRange range = rangeAt(0);
        rangeStart.setRowCol(range.getTopRow(), range.getLeftCol());
        rangeEnd.setRowCol(range.getBottomRow(), range.getRightCol());
        setActiveCell(rangeStart.row, rangeStart.col);
        anchorCell.copyFrom(rangeStart);
        updateMergedAreas();
    }

    /**
     * detach runs first. Copying from another Selection takes its pending target, index, cells and
     * corners, and copies its range lists, auxiliary holder and painter through CopyUtil; a
     * repaint is requested only for a deep copy. Any other source copies the base state and then
     * activates the first range.
     */
    @Override
    public void copyFrom(Constraint source, CopyInfo copyInfo) {
        detach();
        if (source instanceof Selection) {
            Selection selection = (Selection) source;
            pendingRow = selection.pendingRow;
            pendingCol = selection.pendingCol;
            activeIndex = selection.activeIndex;
            rangeList = (SelectionBase) CopyUtil.copyOf((Constraint) selection.rangeList, copyInfo);
            activeCell.copyFrom(selection.activeCell);
            rangeStart.copyFrom(selection.rangeStart);
            rangeEnd.copyFrom(selection.rangeEnd);
            anchorCell.copyFrom(selection.anchorCell);
            shadowRanges = (SelectionBase) CopyUtil.copyOf((Constraint) selection.shadowRanges, copyInfo);
            auxHolder.copy(selection.auxHolder, copyInfo);
            // The base copy runs after this class's fields are set and before the painter is
            // copied.
            super.copyFrom(source, copyInfo);
            painter = (MetaRowSource) CopyUtil.copyObject((Copyable) selection.painter, copyInfo);
            if (!copyInfo.isShallow())
                requestRepaint();
            refreshState();
        } else {
            super.copyFrom(source, copyInfo);
            resetToFirst();
            refreshState();
        }
    }

    /**
     * When the active cell is no longer in the selection, it moves to the top-left of the first
     * range.
     */
    public void ensureValid() {
        if (!hasCell(activeCell.getRow(), activeCell.getCol())) {
            activateFirstCell();
        }
    }

    private void activateFirstCell() {
        setActiveCell(rangeAt(0).getTopRow(), rangeAt(0).getLeftCol());
    }

    /**
     * rangeList cell 0 is updated in step with activeCell.
     */
    public void setActiveCell(int row, int col) {
        suspend();
        activeCell.setRowCol(row, col);
        rangeList.setCellAt(0, activeCell);
        resume();
    }

    public void selectIndex(int row, int col, int index) {
        selectAtIndex(row, col, row, col, index);
    }

    /**
     * Index -1 searches the ranges from 0 upward. With two ranges and the cell only in range 1,
     * index becomes 1. With no match, or no ranges at all, the selection is replaced by the single
     * cell through setSelectionChecked, keeping the given anchor.
     */
    public void selectAtIndex(int row, int col, int anchorRow, int anchorCol, int index) {
        suspend();
        pendingRow = -1;
        pendingCol = -1;
        if (index == -1) {
            do {
                index++;
                if (index == getSelectionCount()) {
                    setSelectionChecked(row, col, row, col, row, col, anchorRow, anchorCol);
                    resume();
                    return;
                }
            } while (!rangeAt(index).contains(row, col));
        }
        // Changing the active range reloads the corners from it.
        if (activeIndex != index) {
            activeIndex = index;
            syncBounds(row, col);
        }
        // A repaint is requested only when the active cell or the anchor actually changed.
        if (!activeCell.isAt(row, col) || !anchorCell.isAt(anchorRow, anchorCol)) {
            setActiveCell(row, col);
            anchorCell.setRowCol(anchorRow, anchorCol);
            markDirty();
        }
        resume();
    }

    /**
     * Selects the cell, reusing the selected range that contains it if any.
     */
    public void selectCellAuto(int row, int col) {
        selectIndex(row, col, -1);
    }

    public void selectFrom(SelectionSource source) {
        setFromRef(source.getRef());
    }

    /**
     * Returns false without changes under the same permission rules as extendTo. Unless exactly
     * one range exists, the selection is cleared and a new range is added. Otherwise the single
     * range is edited in place: in single-row mode a one-row range widens to columns 0..32767, and
     * updateMergedAreas runs only if something changed. The non-short-circuit | makes both
     * resetRanges and hasSelectedShapes run.
     */
    public boolean setSelectionChecked(int top, int left, int bottom, int right, int activeRow, int activeCol,
                                       int anchorRow, int anchorCol) {
        beginBatch();
        SheetData data = sheetView.getData();
        if (!data.isAllowed(16384) || !data.isAllowed(1024) && data.isCellLocked(activeRow, activeCol)) {
            endBatch(true);
            return false;
        }
        if (getSelectionCount() != 1) {
            clear();
            setSelection(top, left, bottom, right, activeRow, activeCol, anchorRow, anchorCol);
        } else {
            boolean changed = resetRanges() | hasSelectedShapes();
            if (sheetView != null && sheetView.isSingleRowMode() && top == bottom) {
                left = 0;
                right = 32767;
            }
            if (!rangeStart.isAt(top, left) || !rangeEnd.isAt(bottom, right) || !activeCell.isAt(activeRow, activeCol)
                    || !anchorCell.isAt(anchorRow, anchorCol)) {
                rangeStart.setRowCol(top, left);
                rangeEnd.setRowCol(bottom, right);
                setActiveCell(activeRow, activeCol);
                anchorCell.setRowCol(anchorRow, anchorCol);
                changed = true;
            }
            if (changed)
                updateMergedAreas();
        }
        endBatch(true);
        return true;
    }

    /**
     * The whole change is one batch, so at most one repaint follows.
     */
    public void setFromRef(CellRange2.Ref ref) {
        beginBatch();
        clear();
        super.addRef(ref);
        resetToFirst();
        endBatch(true);
    }

    public void setRange(int top, int left, int bottom, int right) {
        setSelectionChecked(top, left, bottom, right, top, left, top, left);
    }

    /**
     * select the cell ignoring the existing selection
     */
    public void selectOnly(int row, int col) {
        setSelectionChecked(row, col, row, col, row, col, row, col);
    }

    /**
     * Throws through ExceptionUtil with the code from validateTarget, currently 35, and leaves the
     * pending target unchanged on failure.
     */
    public void setPendingTarget(Sheet sheet, int row, int col) throws XlsException {
        int errorCode = validateTarget(sheet);
        if (errorCode != 0) {
            ExceptionUtil.throwSXException((short) errorCode);
        }
        pendingRow = row;
        pendingCol = col;
    }

    /**
     * In single-row mode a range within one row spans all columns.
     */
    void clampToSheet(CellPos start, CellPos end) {
        suspend();
        // For example, start (4,2) and end (4,7) become (4,0) and (4,32767).
        if (sheetView != null && sheetView.isSingleRowMode() && start.getRow() == end.getRow()) {
            start.setCol(0);
            end.setCol(32767);
        }
        resume();
    }

    /**
     * Does nothing unless activeIndex names an existing range. It loads that range, clips it to
     * the corners and normalizes it. A shape that overlaps but is not covered, and matches the
     * scan copy, is added to the shape selection when exactly one of the row and column limits is
     * set. Otherwise the range grows to include it and it is removed from the cursor. The active
     * cell then moves to its merged area's top-left, and the range is stored back.
     */
    void updateMergedAreas() {
        suspend();
        if (activeIndex >= 0 && activeIndex < getSelectionCount()) {
            CellRange2 range = tempRange;
            loadRange(activeIndex, range);
            range.clipTo(rangeStart, rangeEnd);
            range.normalize();
            if (deferred) {
                markDirty();
                resume();
                return;
            }
            SheetData data = sheetView.getData();
            ShapeIndex.Cursor cursor = data.shapesInRange(range.getTopRow(), range.getLeftCol(), range.getBottomRow(),
                    range.getRightCol());
            while (cursor.hasNext()) {
                Shape shape = (Shape) cursor.next();
                if (!range.covers(shape)) {
                    scanRange.assign(range);
                    if (scanRange.matches(shape)) {
                        // The XOR is true when exactly one of the two limits is set.
                        if (range.hasRowLimit() ^ range.hasColLimit()) {
                            super.addShape(shape);
                            continue;
                        }
                        range.expandWith(range, shape);
                        cursor.remove();
                    }
                }
            }
            cursor.close();
            CellRange2 merged = data.getMergedCell(activeCell.row, activeCell.col);
            if (merged != null) {
                setActiveCell(merged.getTopRow(), merged.getLeftCol());
            }
            setRangeAt(activeIndex, (CellRange) range);
            markDirty();
            resume();
            return;
        }
        resume();
    }

    @Override
    public int getSelectionCount() {
        // Reports 0 whenever canEdit is false, including while shapes are selected, so every
        // count-based branch in this class then sees an empty selection.
        return canEdit() ? super.getSelectionCount() : 0;
    }

    public boolean isLockedForEdit() {
        SheetData data = sheetView.getData();
        // Not the exact negation of canEdit: both are false while shapes are selected.
        return !data.isAllowed(1024) && (!data.isAllowed(16384) || data.isCellLocked(activeCell.row, activeCell.col))
                && (getShapeSelection() == null || getShapeSelection().size() == 0);
    }

    public boolean canEdit() {
        SheetData data = sheetView.getData();
        return data.isAllowed(16384) && (data.isAllowed(1024) || !data.isCellLocked(activeCell.row, activeCell.col))
                && (getShapeSelection() == null || getShapeSelection().size() == 0);
    }

    /**
     * With shapes present, the unpinned ones are removed from the shape selection and the method
     * returns. Otherwise it acts only when editing is allowed but locked cells are not and the
     * active cell is locked. In that case the selection becomes that cell or its merged area, and
     * the active cell moves forward by column.
     */
    public void deleteSelection() throws SheetException {
        if (hasShapes()) {
            ShapeSelection shapeSelection = getShapeSelection();
            // Walking from the end means removing an item does not shift the indices still to be
            // visited.
            for (int i = shapeSelection.size(); i-- > 0; ) {
                DrawObject drawObject = shapeSelection.get(i);
                if (!drawObject.isPinned())
                    shapeSelection.remove(drawObject, false);
            }
            return;
        }
        SheetData data = sheetView.getData();
        if (data.isAllowed(16384) && !data.isAllowed(1024) && data.isCellLocked(activeCell.row, activeCell.col)) {
            CellRange2 merged = data.getMergedCell(activeCell.row, activeCell.col);
            clear();
            if (merged == null)
                super.addCell(activeCell);
            else
                super.addRange(merged);
            moveActiveCell(true, false);
        }
    }

    public boolean hasShapes() {
        ShapeSelection shapeSelection = getShapeSelection();
        return shapeSelection != null && shapeSelection.size() > 0;
    }

    public boolean hasSelectedShapes() {
        ShapeSelection shapeSelection = getShapeSelection();
        return shapeSelection != null && shapeSelection.isAnySelected();
    }

    public void resetAuxiliary() {
        auxHolder.reset();
    }

    /**
     * The primary item is used only when the holder is not empty and the sheet has a drawing;
     * otherwise the fallback is returned.
     */
    public ShapeSelection getShapeSelection() {
        if (!auxHolder.isEmpty() && sheetView.getData().hasDrawing())
            return (ShapeSelection) auxHolder.getPrimary();
        return (ShapeSelection) auxHolder.getFallback();
    }

    public void repaint() {
        markDirty();
    }

    public DrawingHost getDrawingHost() {
        return sheetView.getData().getDrawingHost();
    }

    public MetaRowSource getPainter() {
        return painter;
    }

    @Override
    protected RowSource createPainter() {
        return new MetaRowSource(this);
    }

    @Override
    protected RowSource attachPainter(RowSource rowSource) {
        super.attachPainter(rowSource);
        return painter = (MetaRowSource) rowSource;
    }

    void flush() {
        commit();
    }
}
