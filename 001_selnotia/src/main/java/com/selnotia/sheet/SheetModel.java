package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.core.CopyContext;
import com.selnotia.core.CopyItem;
import com.selnotia.core.CopyNode;
import com.selnotia.core.Copyable;
import com.selnotia.sheet.SheetBase;
import com.selnotia.core.SheetSettings;
import com.selnotia.core.SheetView;
import com.selnotia.core.UncheckedSheetException;

/**
 * <code>SheetModel</code> holds the cells and attributes of a sheet.
 */
public class SheetModel extends SheetBase implements Sheet {
  public CellRect selection;
  public SheetView view;
  public SheetSettings settings;
  RowBlock[] rowBlocks;
  RowBlock[] colBlocks;
  RowBlock[] cellBlocks;
  boolean dirty;
  int[] rowOffsets;
  int[] colOffsets;
  int blockCount;
  private Cell currentCell;
  short[] styleIndexes;
  private CellRect usedRange;
  SheetModel linkedSheet;
  int topRow;
  int leftCol;
  int activePane;
  public final Workbook book;
  int viewFlags;
  int sheetIndex;
  boolean protectedFlag;
  short protectionOptions;
  public short displayOptions;
  SizeList rowSizes;
  SizeList colSizes;
  public HeaderInfoList rowInfos;
  public HeaderInfoList colInfos;
  public Row.CellStoreFactory cellStoreFactory;
  public final RangeIndex rangeIndex;

  public class SheetCopier extends CopyNode {
    public final SheetModel getOuter() {
      return SheetModel.this;
    }

    @Override
    public CopyItem createNode(CopyContext owner) {
      return ((SheetModel) getOuter().newInstance(owner)).new SheetCopier(this, owner);
    }

    SheetCopier() {
    }

    protected SheetCopier(SheetCopier clone, CopyContext owner) {
      super(clone, owner);
    }

    @Override
    public void copyTo(Copyable clone, CopyContext owner) {
      CloneSource source = (CloneSource) owner;
      SheetCopier copier = (SheetCopier) clone;
      // A fresh CloneSource maps this sheet to the clone's sheet and carries over the deep flag.
      CloneSource owner2 = new CloneSource(getOuter(), copier.getOuter());
      if (source.isDeep())
        owner2.setDeep();
      getOuter().copy(((SheetCopier) clone).getOuter(), owner2);
    }

    @Override
    public int compare(Copyable pendingList) {
      // This compares by identity only: 0 for this copier, 1 for anything else.
      return pendingList != this ? 1 : 0;
    }

  }

  public static class InputApplier {
    protected boolean apply(MergedRange range,
        MergedRange.Factory effect) throws SheetException {
      // A range that does not fit inside the effect's rectangle is marked removed. The method
      // always returns true.
      if (!range.isWithin(effect.getFirstRow(), effect.getFirstCol(), effect.getLastRow(),
          effect.getLastCol())) {
        range.markRemoved(effect);
      }
      return true;
    }
  }

  private class RefreshTask extends MergedRange.Base {
    @Override
    protected void finishUpdate() {
      // The count is read before the base call, and the renderer is invalidated only when at least
      // one range was queued.
      int flag = getCount() > 0 ? 1 : 0;
      super.finishUpdate();
      if (flag > 0) {
        renderer.invalidate();
      }
    }
  }

  // Moves a block of cells by rowDelta/colDelta and keeps the ranges that
  // touch the block in step with it.
  private class ShiftOperation {
    private boolean unchanged;
    private int startRow, startCol, endRow, endCol;

    private int rowDelta, colDelta;
    private boolean insertRows, insertCols;

    private boolean keepFormat, adjustRefs;

    private int flags;

    /**
     * Each chain is linked newest first through setNext. The constructor fills the chains and
     * apply() consumes them.
     */
    private MergedRange shiftedHead;
    private MergedRange movedDown;
    private MergedRange pendingHead;
    private MergedRange pendingTail;
    private MergedRange removedList;
    private MergedRange resizedList;
    private MergedRange deferredList;
    private MergedRange movedRight;
    private MergedRange relinkList;
    private MergedRange.Factory changeTag;
    private final MergedRange.Base lockHandle;

    /**
     * Valid only for an insert along exactly one axis. A shift along both axes or neither trips
     * the assertion, and rowDelta 0 means columns.
     */
    private ShiftAxis pickMode() {
      if (!insertRows && !insertCols)
        throw new AssertionError();

      if ((rowDelta != 0) == (colDelta != 0))
        throw new AssertionError(); // cannot insert up-down and left-right
                                    // at same time

      return rowDelta == 0 ? ShiftAxis.COLUMNS : ShiftAxis.ROWS;
    }

    private void releaseLists() {
      if (shiftedHead != null) {
        shiftedHead.dispose();
        shiftedHead = null;
      }
      if (movedDown != null) {
        movedDown.dispose();
        movedDown = null;
      }
      if (pendingHead != null) {
        pendingHead.dispose();
        pendingHead = null;
      }
      if (pendingTail != null) {
        pendingTail.dispose();
        pendingTail = null;
      }
      if (removedList != null) {
        removedList.dispose();
        removedList = null;
      }
      if (resizedList != null) {
        resizedList.dispose();
        resizedList = null;
      }
      if (deferredList != null) {
        deferredList.dispose();
        deferredList = null;
      }
      if (movedRight != null) {
        movedRight.dispose();
        movedRight = null;
      }
      if (relinkList != null) {
        relinkList.dispose();
        relinkList = null;
      }
    }

    /**
     * Ranges that need requeuing go to lockHandle, so processPending can trigger another pass.
     */
    private void addToMoved(MergedRange range) throws SheetException {
      range.markMoved(changeTag);
      if (range.needsRequeue())
        lockHandle.add(range);
    }

    private void addToRemoved(MergedRange range) throws SheetException {
      range.markRemoved(changeTag);
      if (range.needsRequeue())
        lockHandle.add(range);
    }

    void apply() throws SheetStateException, SheetException, XmlFormatException {
      if (unchanged)
        return;

      if (startRow > endRow || startCol > endCol)
        return;

      final boolean fUD = rowDelta != 0;
      final boolean fLR = colDelta != 0;

      // bounds as given, before clamping
      final int oldStartRow = startRow, oldEndRow = endRow;
      final int oldStartCol = startCol, oldEndCol = endCol;
      final int newStartRow = startRow + rowDelta;
      final int newEndRow = endRow + rowDelta;
      final int newStartCol = startCol + colDelta;
      final int newEndCol = endCol + colDelta;

      if (startRow < 0)
        startRow = 0;
      if (endRow > 0x3fffffff)
        endRow = 0x3fffffff;
      if (startCol < 0)
        startCol = 0;
      if (endCol > 0x7fff)
        endCol = 0x7fff;

      boolean ok = false;
      final CellRect oldRange = new CellRect(startRow, startCol, endRow, endCol);
      final CellRect newRange = new CellRect(newStartRow, newStartCol,
          newEndRow, newEndCol);
      int rowCount = getRowCount();

      // These are computed after clamping, so a span running past either sheet edge counts as
      // whole columns or whole rows. The limits are 0x3fffffff rows and 0x7fff columns.
      boolean tryUpdateColHeader = startRow == 0 && endRow == 0x3fffffff
          && colDelta != 0;
      boolean tryUpdateRowHeader = startCol == 0 && endCol == 0x7fff
          && rowDelta != 0;

      // Cells are unlinked from their ranges before any cell moves and relinked at the new
      // position afterwards, so each range is updated against the layout it expects.
      try {
        for (MergedRange range = relinkList; range != null; range = range
            .next()) {
          // For a negative delta the anchor is the new start, the lower of the two. startRow 10
          // with rowDelta -3 unlinks from row 7.
          range.unlinkCells(fUD, fLR, rowDelta >= 0 ? startRow
              : startRow + rowDelta,
              colDelta >= 0 ? startCol
                  : startCol + colDelta);
        }

        for (MergedRange range = deferredList; range != null; range = range
            .next()) {
          if (range.hasCells())
            range.unlinkCells(fUD, fLR, startRow + rowDelta, startCol + colDelta);
        }

        for (MergedRange range = shiftedHead; range != null; range = range
            .next()) {
          if (!range.hasCells())
            continue;
          if ((fUD && !range.isAnchored(false)) || (fLR && !range.isAnchored(true)))
            range.unlinkCells(fUD, fLR, startRow, startCol);
        }

        // The part of the destination outside the source is reset before cells land in it. Rows
        // 5..9 moved by +3 give rows 10..12.
        CellRect[] changedRects = newRange.subtract(oldRange);
        for (int iRect = 0; iRect < changedRects.length; iRect++) {
          CellRect rect = changedRects[iRect];
          resetRange(rect.getFirstRow(), rect.getFirstCol(), rect.getLastRow(),
              rect.getLastCol(), rect.getRef(), (short) 6,
              (short) 7, false,
              false, true, false);
        }

        // Rows past getRowCount() hold nothing to move. On an empty sheet the last row becomes -1
        // and the move loop is skipped.
        if (oldRange.getLastRow() >= rowCount)
          oldRange.setLastRow(rowCount - 1);

        if (oldRange.getLastRow() >= oldRange.getFirstRow()) {
          ensureRowCapacity(oldRange.getLastRow() + rowDelta);

          int dr = 1;
          int dc = 1;
          // walk from the side that is moved away first
          if (colDelta > 0) {
            oldRange.swapCols();
            dc = -1;
          }
          if (rowDelta > 0) {
            oldRange.swapRows();
            dr = -1;
          }

          int iRow = oldRange.getFirstRow();
          for (;;) {
            Row row = getRow(iRow);

            if (tryUpdateRowHeader) {
              // whole rows move, exchange them
              setRowAt(iRow, null);
              setRowAt(iRow + rowDelta, row);
            }
            else if (rowDelta == 0) {
              if (row != null) {
                row.moveCells(startCol, startCol + colDelta, endCol - startCol + 1);
                row.shrink();
              }
            }
            else {
              // -1 marks a missing source row, so the else branch only clears the destination.
              // Otherwise copying stops at the row's last used column.
              int iColToLimit = -1;
              if (row != null) {
                iColToLimit = endCol;
                if (iColToLimit > row.getLastCol())
                  iColToLimit = row.getLastCol();
              }

              if (iColToLimit >= startCol) {
                Row rowTo = ensureRow(iRow + rowDelta);
                rowTo.ensureCapacity(iColToLimit + colDelta);

                // move cells
                int iCol = oldRange.getFirstCol();
                int lastCol = oldRange.getLastCol();
                for (;;) {
                  // row is non-null here, since iColToLimit stays -1 for a missing row and
                  // startCol is never negative after clamping.
                  Cell cell = row.getCell(iCol);

                  if (cell != null) {
                    row.setCell(iCol, null);
                    rowTo.setCell(iCol + colDelta, cell);
                  }
                  else
                    rowTo.ensureCell(iCol + colDelta);

                  if (iCol == lastCol)
                    break;

                  iCol += dc;
                }
              }
              else {
                Row rowTo = getRow(iRow + rowDelta);
                if (rowTo != null)
                  rowTo.clearCells(startCol + colDelta, endCol - startCol + 1);
              }

              // Both the source and the destination row are removed from cellStoreFactory after
              // their cells change.
              cellStoreFactory.removeRow(iRow);
              cellStoreFactory.removeRow(iRow + rowDelta);
            }

            if (iRow == oldRange.getLastRow()) {
              shrink();
              break;
            }

            iRow += dr;
          }
        }

        if (tryUpdateRowHeader) {
          rowSizes.move(startRow, startRow
              + rowDelta, endRow - startRow + 1);
          rowSizes.shrink();

          rowInfos.move(startRow + rowDelta,
              startRow, endRow - startRow
                  + 1);
        }

        if (tryUpdateColHeader) {
          colSizes.move(startCol,
              startCol + colDelta, endCol
                  - startCol + 1);
          colSizes.shrink();

          colInfos.move(startCol
              + colDelta, startCol, endCol
              - startCol + 1);
        }

        // oldRange was swapped and clipped to the row count above. Restore the clamped bounds
        // before the steps below use it.
        oldRange.set(startRow, startCol, endRow,
            endCol);

        if (insertRows) {
          // fill the inserted cells from the row or column before them
          boolean adjusted = false;
          CellRect oldRange2 = new CellRect(startRow, startCol, endRow,
              endCol);
          CellRect newRange2 = new CellRect(oldRange2);
          if (fUD) {
            if (startRow != 0) {
              // For example, with startRow 5 and rowDelta 3, row 4 is copied into rows 5..7. At
              // row or column 0 nothing precedes the insert, so no fill happens.
              newRange2.setRows(startRow - 1, startRow - 1);
              oldRange2.setLastRow(startRow + rowDelta - 1);
              adjusted = true;
            }
          }
          else if (startCol != 0) {
            newRange2.setCols(startCol - 1, startCol - 1);
            oldRange2.setLastCol(startCol + colDelta - 1);
            adjusted = true;
          }

          if (adjusted) {
            try {
              copyRange(oldRange2, SheetModel.this, newRange2, null,
                  (short) 0, false, (short) 4, false, true);
            }
            catch (CopyException ee) {
              // ok stays false, so the finally block still rolls the change back while this
              // propagates.
              throw new UncheckedSheetException(ee);
            }

            new InsertedRangeFixer(SheetModel.this, oldRange2, fUD)
                .apply(false);
          }
        }
        else if (!insertCols && protectedFlag && adjustRefs) {
          changedRects = oldRange.subtract(newRange);
          for (int iRect = 0; iRect < changedRects.length; iRect++) {
            CellRect rect = changedRects[iRect];
            resetRange(rect.getFirstRow(),
                rect.getFirstCol(), rect.getLastRow(), rect.getLastCol(),
                rect.getRef(), (short) 0, (short) 7, true,
                false, true, false);
          }
        }

        // Every range is detached before its bounds change and attached again after, so the index
        // never holds a range under stale bounds.
        for (MergedRange range = shiftedHead; range != null; range = range
            .next()) {
          range.detach(SheetModel.this, true);
          range.shift(rowDelta, colDelta);

          if (range.hasCells()
              && ((fUD && !range.isAnchored(false)) || (fLR && !range.isAnchored(true))))
            range.relinkCells(fUD, fLR, newStartRow, newStartCol);
          range.attach(SheetModel.this, true);
        }

        for (MergedRange range = movedDown; range != null; range = range
            .next()) {
          // movedDown may only hold ranges that are not fixed along the insert axis.
          if (range.isFixedAlong(pickMode())) // must be unchanged
            throw new AssertionError();
          range.detach(SheetModel.this, true);
          // A range ending before the insert point grows up to just before the new start. A range
          // ending at row 4, with startRow 5 and rowDelta 3, gets last row 7. Any other range
          // moves with the block.
          if (insertCols && fLR ? range.getLastCol() < startCol
              : range.getLastRow() < startRow) {
            if (fLR)
              range.setLastCol(newStartCol - 1);
            else
              range.setLastRow(newStartRow - 1);
          }
          else
            range.moveBy(rowDelta, colDelta);
          range.attach(SheetModel.this, true);
        }

        // pendingHead and pendingTail are filled only when insertRows is set.
        if (pendingHead != null && !insertRows)
          throw new AssertionError();

        for (MergedRange range = pendingHead; range != null; range = range
            .next()) {
          if (fLR ? (range.getLastCol() != range.getFirstCol())
              : (range.getLastRow() != range.getFirstRow()))
            throw new AssertionError(); // not unitary range

          // One copy is made per inserted line, shifted by the delta down to 1. With rowDelta 3
          // the copies sit 3, 2 and 1 lines below the original.
          for (int step = fLR ? colDelta : rowDelta; step > 0; --step) {
            MergedRange copy = range.splitAlong(
                pickMode(), false);
            copy.shift(fLR ? 0 : step, fLR ? step : 0);
            copy.attach(SheetModel.this, false);
          }
        }

        if (pendingTail != null && !insertRows)
          throw new AssertionError();

        for (MergedRange range = pendingTail; range != null; range = range
            .next()) {
          if (fLR ? (range.getLastCol() != range.getFirstCol())
              : (range.getLastRow() != range.getFirstRow()))
            throw new AssertionError(); // not unitary range
          if (range.hasCells())
            throw new AssertionError();

          // The range moves with the block first, then copies fill the lines it left. For a delta
          // of 3 the offsets are -3, -2 and -1.
          range.shift(rowDelta, colDelta);

          for (int step = fLR ? -colDelta : -rowDelta; step < 0; ++step) {
            MergedRange copy = range.splitAlong(
                pickMode(), true);
            copy.shift(fLR ? 0 : step, fLR ? step : 0);
            copy.attach(SheetModel.this, false);
          }
        }

        for (MergedRange range = resizedList; range != null; range = range
            .next()) {
          range.detach(SheetModel.this, true);

          // The range is collapsed to zero width at the new start, with last one less than first.
          if (fLR) {
            range.setFirstCol(newStartCol);
            range.setLastCol(newStartCol - 1);
          }
          else {
            range.setFirstRow(newStartRow);
            range.setLastRow(newStartRow - 1);
          }
          range.attach(SheetModel.this, true);
        }

        for (MergedRange range = deferredList; range != null; range = range
            .next()) {
          range.detach(SheetModel.this, true);
          if (fLR)
            range.setFirstCol(newStartCol);
          else
            range.setFirstRow(newStartRow);
          if (range.hasCells())
            range.relinkCells(fUD, fLR, newStartRow, newStartCol);

          range.attach(SheetModel.this, true);
        }

        for (MergedRange range = movedRight; range != null; range = range
            .next()) {
          range.detach(SheetModel.this, true);
          range.shift(rowDelta, colDelta);
          if (fLR)
            range.setFirstCol(newStartCol);
          else
            range.setFirstRow(newStartRow);
          range.attach(SheetModel.this, true);
        }

        for (MergedRange range = relinkList; range != null; range = range
            .next()) {
          range.detach(SheetModel.this, true);
          range.relinkCells(fUD, fLR, newStartRow, newStartCol);
          range.attach(SheetModel.this, true);
        }

        // Removed ranges are detached and not attached again.
        for (MergedRange range = removedList; range != null; range = range
            .next()) {
          range.detach(SheetModel.this, false);
        }

        // References use the bounds as given, before clamping. 128 marks inserted rows and 1
        // inserted columns, combined with the caller's flags.
        if (keepFormat && (rowDelta | colDelta) != 0)
          moveReferences(book, sheetIndex,
              oldStartRow, oldStartCol, sheetIndex,
              oldEndRow, oldEndCol, book, sheetIndex,
              oldStartRow + rowDelta, oldStartCol + colDelta,
              sheetIndex, oldEndRow + rowDelta,
              oldEndCol + colDelta,
              (insertRows ? 128 : 0)
                  | (insertCols ? 1 : 0)
                  | flags, true);

        ok = true;
      }
      finally {
        lockHandle.finishUpdate();

        if (!ok) {
          reset();

          book.abortChanges();
        }
      }

      if ((tryUpdateRowHeader | tryUpdateColHeader)) {
        // col/row header changed, refresh all of them
        refreshAll(false, true);
      }
      else {
        // Flags the rows at the old and the new position. normalize puts the bounds back in order
        // after a negative offset.
        setRangeFlags(
            oldRange.getFirstRow(), oldRange.getLastRow(), false, true);

        oldRange.offset(rowDelta, colDelta);
        oldRange.normalize();
        setRangeFlags(oldRange.getFirstRow(), oldRange.getLastRow(),
            false, true);
      }

      updateLayout();

      book.fonts.refresh();

      book.commitChanges();
    }

    /**
     * Unlike releaseLists, this leaves the list fields set and also clears changeTag.
     */
    void reset() {
      RangeIndex.releaseChain(shiftedHead);
      RangeIndex.releaseChain(movedDown);
      RangeIndex.releaseChain(pendingHead);
      RangeIndex.releaseChain(pendingTail);
      RangeIndex.releaseChain(removedList);
      RangeIndex.releaseChain(resizedList);
      RangeIndex.releaseChain(deferredList);
      RangeIndex.releaseChain(movedRight);
      RangeIndex.releaseChain(relinkList);

      changeTag = null;
    }

    ShiftOperation(int startRow, int startCol, int endRow, int endCol,
        int rowDelta, int colDelta, boolean insertRows, boolean insertCols,
        boolean keepFormat, boolean adjustRefs, int flags) throws SheetException {
      lockHandle = new RefreshTask();

      // With both deltas zero nothing is collected, and apply() returns at once.
      unchanged = rowDelta == 0 && colDelta == 0;
      if (unchanged)
        return;

      this.startRow = startRow;
      this.startCol = startCol;
      this.endRow = endRow;
      this.endCol = endCol;
      this.rowDelta = rowDelta;
      this.colDelta = colDelta;
      this.insertRows = insertRows;
      this.insertCols = insertCols;
      this.keepFormat = keepFormat;
      this.adjustRefs = adjustRefs;
      this.flags = flags;

      // Bits 0x10 and 0x20 of flags decide how ranges at the edge of the insert are kept.
      boolean contain = (flags & 0x10) != 0;
      boolean keepDate = (flags & 0x20) != 0;

      final boolean fLR = colDelta != 0;

      // Only the parameters are clamped here. The fields already hold the bounds as given, and
      // apply() clamps them again itself.
      if (startRow < 0)
        startRow = 0;
      if (endRow > 0x3fffffff)
        endRow = 0x3fffffff;
      if (startCol < 0)
        startCol = 0;
      if (endCol > 0x7fff)
        endCol = 0x7fff;

      // A range that is empty after clamping collects nothing and leaves changeTag null.
      if (startRow > endRow || startCol > endCol) {
        reset();
        return;
      }

      final int newStartRow = startRow + rowDelta;
      final int newEndRow = endRow + rowDelta;
      final int newStartCol = startCol + colDelta;
      final int newEndCol = endCol + colDelta;

      final CellRect oldRange = new CellRect(startRow,
          startCol, endRow, endCol);
      final CellRect newRange = new CellRect(newStartRow,
          newStartCol, newEndRow, newEndCol);
      changeTag = MergedRange.Factory.create(
          SheetModel.this, startRow, startCol, endRow,
          endCol, SheetModel.this, newStartRow, newStartCol,
          insertRows, insertCols);

      // Classification is redone from scratch while processPending reports more work. releaseLists
      // drops the chains of the previous pass so no range is listed twice.
      do {
        releaseLists();

        // One query covers both the old and the new position.
        com.selnotia.util.Collections.RecordIterator ite = rangeIndex
            .query(null, oldRange, newRange);
        while (ite.hasNext()) {
          final MergedRange range = (MergedRange) ite.next();

          // former means the range lies inside the source block; latter means it lies inside the
          // destination block.
          boolean former = range.isWithin(startRow, startCol,
              endRow, endCol);
          boolean latter = range.isWithin(newStartRow, newStartCol,
              newEndRow, newEndCol);

          if (insertRows) {
            // A range outside both blocks either starts at or after the insert and moves,
            // straddles the insert point within the block's span on the other axis, or is removed.
            if (!former && !latter) {
              if (fLR ? range.getFirstCol() >= startCol : range
                  .getFirstRow() >= startRow) {
                addToMoved(range);
              }
              else if (fLR ? range.getFirstCol() < startCol
                  && range.getFirstRow() >= startRow
                  && range.getLastRow() <= endRow : range
                  .getFirstRow() < startRow
                  && range.getFirstCol() >= startCol
                  && range.getLastCol() <= endCol) {
                if (range.isAnchored(fLR)) {
                  if (range.needsRequeue())
                    lockHandle.add(range);
                  else {
                    range.markResized(changeTag);
                    range.setNext(movedDown);
                    movedDown = range;
                  }
                }
                else {
                  addToRemoved(range);
                  if (range.hasCells()) {
                    range.setNext(relinkList);
                    relinkList = range;
                  }
                }
              }
              else
                addToRemoved(range);
            }
            else if (range.isWithin(startRow, startCol,
                fLR ? newEndRow : 1073741823,
                fLR ? 32767 : newEndCol)) {
              boolean anchored = !keepDate && range.keepsStart(fLR);
              boolean checkDate = contain || anchored;
              boolean bFixLeft = fLR ? range.getFirstCol() == startCol
                  : range.getFirstRow() == startRow;
              if (bFixLeft && checkDate
                  && range.isFixedAlong(pickMode())) {
                range.markFixed(changeTag);
                range.setNext(pendingTail);
                pendingTail = range;
              }
              else if (bFixLeft
                  && checkDate
                  && range.canMoveStart(fLR)) {
                range.markResized(changeTag);
                range.setNext(movedDown);
                movedDown = range;
              }
              else if (range.canShift()) {
                range.markShifted(changeTag);
                range.setNext(shiftedHead);
                shiftedHead = range;
              }
              else if (range.hasCells()) {
                range.setNext(relinkList);
                relinkList = range;
              }
            }

            // a shifted or moved range must stay inside the sheet
            if ((shiftedHead == range || movedDown == range)
                && (fLR ? 32767 - colDelta < range.getLastCol()
                    : 1073741823 - rowDelta < range.getLastRow()))
              throw new SheetException(SheetException.OUT_OF_BOUNDS);

          }
          else if (insertCols) {
            if (!former && !latter) {
              if (fLR ? range.getFirstCol() >= newStartCol
                  : range.getFirstRow() >= newStartRow) {
                addToMoved(range);
              }
              else if (fLR ? range.getFirstCol() < newStartCol
                  && range.getFirstRow() >= newStartRow
                  && range.getLastRow() <= newEndRow : range
                  .getFirstRow() < newStartRow
                  && range.getFirstCol() >= newStartCol
                  && range.getLastCol() <= newEndCol) {
                if (range.isAnchored(fLR)) {
                  range.markResized(changeTag);
                  range.setNext(movedDown);
                  movedDown = range;
                }
                else {
                  addToRemoved(range);
                  if (range.hasCells()) {
                    range.setNext(relinkList);
                    relinkList = range;
                  }
                }
              }
              else
                addToRemoved(range);
            }
            else if (former) {
              if (range.canShift()) {
                range.markShifted(changeTag);
                range.setNext(shiftedHead);
                shiftedHead = range;
              }
              else if (range.hasCells()) {
                range.setNext(relinkList);
                relinkList = range;
              }
            }
            else if (fLR ? range.getLastCol() >= startCol : range
                .getLastRow() >= startRow) {
              if (range.isAnchored(fLR)) {
                range.markResized(changeTag);
                range.markShifted(changeTag);
                range.setNext(movedRight);
                movedRight = range;
              }
              else if (!range.hasCells())
                addToRemoved(range);
              else if (range.canShift()) {
                range.markShifted(changeTag);
                range.setNext(deferredList);
                deferredList = range;
              }
              else {
                range.setNext(relinkList);
                relinkList = range;
              }
            }
            else if (range.isFixedAlong(pickMode())) {
              range.markPending(changeTag);
              range.setNext(removedList);
              removedList = range;
            }
            else if (range.hasMode((short) 7)) {
              range.markPending(changeTag);
              range.setNext(removedList);
              removedList = range;
            }
            else if (range.isAnchored(fLR)) {
              range.markShifted(changeTag);
              range.markResized(changeTag);
              range.setNext(resizedList);
              resizedList = range;
            }
            else if (range.canShift()) {
              range.markShifted(changeTag);
              range.setNext(deferredList);
              deferredList = range;
            }
            else if (range.hasCells()) {
              range.setNext(relinkList);
              relinkList = range;
            }
          }
          else {
            if (former) {
              if (!range.isDeleted() && range.canShift()) {
                range.markShifted(changeTag);
                range.setNext(shiftedHead);
                shiftedHead = range;
              }
            }
            else if (latter) {
              if (!range.isDeleted() && range.hasMode((short) 7)) {
                range.markPending(changeTag);
                range.setNext(removedList);
                removedList = range;
              }
            }
            else
              addToRemoved(range);
          }

        }
        ite.close();

        // Only ranges lying wholly in the single row or column before the insert are taken.
        if (insertRows) {
          // ranges that end right before the insert position
          ite = fLR ? rangeIndex.query(null, startRow, startCol
              - 1, endRow, startCol - 1) : rangeIndex.query(
              null, startRow - 1, startCol, startRow - 1,
              endCol);
          while (ite.hasNext()) {
            final MergedRange range = (MergedRange) ite
                .next();

            boolean former = fLR ? range.isWithin(startRow, 0,
                endRow, startCol - 1) : range.isWithin(0,
                startCol, startRow - 1, endCol);
            if (!former)
              continue;

            boolean anchored = !contain
                && range.keepsEnd(fLR);
            boolean checkDate = keepDate || anchored;

            if (checkDate) {
              if (range.isFixedAlong(pickMode())) {
                range.markFixed(changeTag);
                range.setNext(pendingHead);
                pendingHead = range;
              }
              else if (range.canMoveEnd(fLR)) {
                range.markResized(changeTag);
                range.setNext(movedDown);
                movedDown = range;
              }
            }
          }
          ite.close();
        }
      }
      while (lockHandle.processPending(oldRange, newRange));
    }
  }

}
