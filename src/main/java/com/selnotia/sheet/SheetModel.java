package com.selnotia.sheet;

import com.selnotia.biff.RangeException;
import com.selnotia.biff.LockedRangeException;
import com.selnotia.RangeArea;
import com.selnotia.Sheet;
import com.selnotia.api.Targets;
import com.selnotia.base.CopyableItem;
import com.selnotia.core.Sheet2;
import com.selnotia.util.CopyInfo;
import com.selnotia.biff.RangeBinding;
import com.selnotia.biff.CellFormat;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.HeadlessSheetViewInfo;
import com.selnotia.biff.PrintInfo;
import com.selnotia.print.PageSetup;
import com.selnotia.biff.RowNode;
import com.selnotia.format.ColorRecord;
import com.selnotia.format.FontProperties;
import com.selnotia.graphics.Palette;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.BookException;
import com.selnotia.core.CalcContext;
import com.selnotia.core.CopyItem;
import com.selnotia.core.CopyNode;
import com.selnotia.core.CopyPolicy;
import com.selnotia.core.CopyResult;
import com.selnotia.core.DateUtil;
import com.selnotia.core.Encoders;
import com.selnotia.core.ErrorCode;
import com.selnotia.core.Errors;
import com.selnotia.core.GridValue;
import com.selnotia.core.Lexer;
import com.selnotia.core.Messages;
import com.selnotia.core.ParseOptions;
import com.selnotia.core.TextChars;
import com.selnotia.core.TextEncoder;
import com.selnotia.core.UncheckedSheetException;
import com.selnotia.core.ValueGrid;
import com.selnotia.core.ValueReader;
import com.selnotia.drawing.DrawingContainer;
import com.selnotia.drawing.ObjectCollection;
import com.selnotia.drawing.ShapeList;
import com.selnotia.core.Encoder;
import com.selnotia.picture.PictureObj;
import com.selnotia.shape.Shape;
import com.selnotia.shape.ShapeExtent;
import com.selnotia.sheet.cell.Hyperlink;
import com.selnotia.sheet.cell.HyperlinkSet;
import com.selnotia.util.CharReader;
import com.selnotia.util.Collections;
import com.selnotia.util.Copyable;
import com.selnotia.util.Iterators;
import com.selnotia.util.CopyableObject;
import com.selnotia.util.LazyHolder;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NumberFormat;
import com.selnotia.util.ObjectList;
import com.selnotia.format.ParagraphMarks;
import com.selnotia.util.TextBuffer;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;

/**
 * <code>SheetModel</code> holds the cells and attributes of a sheet: rows and cells, row and
 * column infos, drawing layers, merged and linked ranges, and the sheet's properties.
 */
public class SheetModel extends SheetBase implements Sheet {
  private PasteOperation pasteOperation;
  private RowWalker batch;
  private ShiftOperation layoutState;
  public CellRect selection;
  public TextBuffer textBuffer;
  /** reusable formula lexer */
  public Lexer formulaLexer;
  public com.selnotia.print.PageSetup pageSetup;
  /** The width of a character of the default font in pixels at the zoom of a view: the unit of column widths. */
  public int getUnitWidth(SheetOptions options) {
    return Math.max(1, (int) Math.round(7.0 * options.getZoom() / 100));
  }

  /** The rows whose heights the view fits to their content before they are next read; none when start > end. */
  public int dirtyRowStart = Integer.MAX_VALUE, dirtyRowEnd = -1;
  public PrintInfo printInfo;
  /** scratch formats of getTmpFormat: the merged result, and the column and row formats it came from */
  CellFormat[] mergedFormats;
  CellFormat[] mergedColFormats;
  CellFormat[] mergedRowFormats;
  /** sort state: rows (true) or columns, the signed 1-based keys, their count, the order and the range */
  boolean sortRows;
  int[] sortKeys;
  int[] indexMap;
  int sortKeyCount;
  CellRect dataRange;
  private Cell activeCell;
  /** style index reported by the last formula parse */
  short[] hiddenCols;
  private CellRect cachedRange;
  private CellRect sourceFormat;
  /** target of a resolved reference */
  SheetModel owner;
  int firstRow;
  int firstCol;
  public final Workbook book;
  /** low and high end of the dirty row range */
  int defaultRowHeight;
  int dataVersion;
  CellRefResult lastFormula;
  int defaultFontSize, colCount, defaultColWidth2;
  private int activeIndex;
  int sheetIndex;
  /** lotus evaluation mode */
  public boolean gridVisible;
  boolean protectedFlag;
  /** actions allowed while protected */
  int activeRow;
  boolean hasChanges;
  /** password hash */
  short defaultOptions;
  int flagBits;
  private int maxLevel;
  /** hidden state */
  short defaultColWidth;
  /** top left text */
  String topLeftText;
  /** row texts and column texts */
  RowTextList rowBreaks;
  RowTextList colBreaks;
  /** sheet name */
  String sheetName;
  String codeName;
  public HeaderInfoList rowInfos;
  public HeaderInfoList colInfos;
  public RowBlock.Table cellStoreFactory;
  /** The row store as the streaming reader grows it (the same table as cellStoreFactory). */
  public RowBlock.Table rowTable;
  private final Cell.Factory copyMarker;
  int maxSeq;
  public final SheetItem.Registry itemRegistry;
  public final RangeBinding.Collection eventSink;
  LazyHolder drawingsA;
  LazyHolder calcEngine;
  private ObjectList hyperlinks;
  ObjectList pivotRanges;
  HeaderFooter headerFooter;
  private LazyHolder charts;
  private boolean autoFilter;
  private final DrawingList drawings;
  private final SheetViewTable viewTable;
  private boolean matrixScriptInstance;
  private com.selnotia.sheet.filter.FilterManager filterManager;
  RangeFormatWriter linkFormatWriter;
  public final ObjectList cellIndex;
  public final RangeIndex mergeIndex;
  /** The index of the merged areas as the range formats query it: the records an edit of a range takes off, and those that may take a format themselves. */
  public RangeIndex recordIndex, shapeIndex;
  public final RangeIndex clipMergeIndex;
  public final RangeGroup.Registry rangeGroups;
  boolean frozen;

  public class SheetCopier extends CopyNode {
    public final SheetModel getOuter() {
      return SheetModel.this;
    }

    /** The placeholder stands for a sheet of its book. */
    public boolean isInUse() {
      return SheetModel.this.book != null && SheetModel.this.book.indexOf(SheetModel.this) >= 0;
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
      CloneSource copySource = new CloneSource(getOuter(), copier.getOuter());
      if (source.isDeep())
        copySource.setDeep();
      getOuter().copy(((SheetCopier) clone).getOuter(), copySource);
    }

    @Override
    public int compare(Copyable pendingList) {
      // This compares by identity only: 0 for this copier, 1 for anything else.
      return pendingList != this ? 1 : 0;
    }

  }

  public static class InputApplier {
    protected boolean apply(MergedRange range,
        MergedRange.Change effect) throws SheetException {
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
        eventSink.fireChanged();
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
    private MergedRange.Change changeTag;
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

    /**
     * A comment goes with its cell when that is in block; a corner of a shape that moves with the
     * cells goes with the cell it lies in, one in the cells deleted to the first cell after them,
     * and a shape that is not sized with the cells moves whole with its first corner. False for a
     * comment on a cell deleted or moved over, which goes.
     */
    private boolean moveWithCells(com.selnotia.picture.DrawObject shape, CellRect block, CellRect to) {
      if (shape instanceof com.selnotia.picture.LabelShape && shape.groupIndex == 4) {
        com.selnotia.picture.LabelShape note = (com.selnotia.picture.LabelShape) shape;
        if (block.covers(note.getRow(), note.getColumn(), note.getRow(), note.getColumn())) {
          note.setRow((short) (note.getRow() + rowDelta));
          note.setColumn((short) (note.getColumn() + colDelta));
        }
        else if (to.covers(note.getRow(), note.getColumn(), note.getRow(), note.getColumn()))
          return false;
      }
      ChartAnchor kind = shape.getAnchor() instanceof ChartAnchor ? (ChartAnchor) shape.getAnchor() : null;
      double[] at = new double[4], c = new double[4];
      if (kind != null && !kind.moveWithCells || !(shape.getAnchor() instanceof com.selnotia.drawing.Anchor)
          || !((com.selnotia.drawing.Anchor) shape.getAnchor()).getCorners(at))
        return true;
      System.arraycopy(at, 0, c, 0, 4);
      for (int k = 0; k < 4; k += 2) {
        int col = (int) Math.floor(c[k]), row = (int) Math.floor(c[k + 1]);
        if (block.covers(row, col, row, col)) {
          c[k] += colDelta;
          c[k + 1] += rowDelta;
        }
        else if (colDelta == 0 && rowDelta < 0 && col >= block.getFirstCol() && col <= block.getLastCol()
            && row >= to.getFirstRow() && row < block.getFirstRow())
          c[k + 1] = to.getFirstRow();
        else if (rowDelta == 0 && colDelta < 0 && row >= block.getFirstRow() && row <= block.getLastRow()
            && col >= to.getFirstCol() && col < block.getFirstCol())
          c[k] = to.getFirstCol();
      }
      if (kind != null && !kind.sizeWithCells) {
        c[2] = at[2] + c[0] - at[0];
        c[3] = at[3] + c[1] - at[1];
      }
      ((com.selnotia.drawing.Anchor) shape.getAnchor()).setCorners(c[0], c[1], c[2], c[3]);
      shape.invalidate();
      return true;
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
          // the links on its cells (deleted, or overwritten by a move) go; their parts outside stay
          reapplyHyperlinksAt(true, rect);
          clearCells(rect.getFirstRow(), rect.getFirstCol(), rect.getLastRow(),
              rect.getLastCol(), false, (short) 6,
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
            RowBlock row = getRow(iRow);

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
                RowBlock rowTo = ensureRow(iRow + rowDelta);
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
                RowBlock rowTo = getRow(iRow + rowDelta);
                if (rowTo != null)
                  rowTo.clearCells(startCol + colDelta, endCol - startCol + 1);
              }

              // Both the source and the destination row are removed from cellStoreFactory after
              // their cells change.
              cellStoreFactory.compact(iRow);
              cellStoreFactory.compact(iRow + rowDelta);
            }

            if (iRow == oldRange.getLastRow()) {
              shrink();
              break;
            }

            iRow += dr;
          }
        }

        if (tryUpdateRowHeader) {
          rowBreaks.move(startRow, startRow
              + rowDelta, endRow - startRow + 1);
          rowBreaks.shrink();

          rowInfos.move(startRow + rowDelta,
              startRow, endRow - startRow
                  + 1);
        }

        if (tryUpdateColHeader) {
          colBreaks.move(startCol,
              startCol + colDelta, endCol
                  - startCol + 1);
          colBreaks.shrink();

          colInfos.move(startCol
              + colDelta, startCol, endCol
              - startCol + 1);
        }

        // oldRange was swapped and clipped to the row count above. Restore the clamped bounds
        // before the steps below use it.
        oldRange.set(startRow, startCol, endRow,
            endCol);
        // the links on the moved cells go with them (those on the cells they land on went above)
        for (int i = 0; i < getHyperlinkCount(); i++)
          if (getHyperlinkAt(i).getRange().isWithin(startRow, startCol, endRow, endCol))
            getHyperlinkAt(i).getRange().offset(rowDelta, colDelta);
        // so do the comments on them, and the corners of the shapes anchored to them
        for (int i = cellIndex.size() - 1; i >= 0; i--)
          if (getPicture(i) instanceof com.selnotia.picture.DrawObject
              && !moveWithCells((com.selnotia.picture.DrawObject) getPicture(i), oldRange, newRange))
            getPrimaryDrawing().remove(getPicture(i));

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
              pasteRange(oldRange2, SheetModel.this, newRange2, null,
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
            clearCells(rect.getFirstRow(),
                rect.getFirstCol(), rect.getLastRow(), rect.getLastCol(),
                false, (short) 0, (short) 7, true,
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
          if (fLR ? range.getLastCol() < startCol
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

        // The formulas of the book follow the cells: references to the moved cells (always for
        // an insert, as asked for a delete or a move), and the formula cells' own places.
        book.getCalcEngine().shiftCells(book, SheetModel.this, oldStartRow, oldStartCol, oldEndRow, oldEndCol,
            rowDelta, colDelta, keepFormat || rowDelta > 0 || colDelta > 0);

        // References use the bounds as given, before clamping. 128 marks inserted rows and 1
        // inserted columns, combined with the caller's flags.
        if (keepFormat && (rowDelta | colDelta) != 0)
          notifyCalcEvent(book, sheetIndex,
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

      book.cellStamp.refresh();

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
      changeTag = MergedRange.Change.create(
          SheetModel.this, startRow, startCol, endRow,
          endCol, SheetModel.this, newStartRow, newStartCol,
          insertRows, insertCols);

      // Classification is redone from scratch while processPending reports more work. releaseLists
      // drops the chains of the previous pass so no range is listed twice.
      do {
        releaseLists();

        // One query covers both the old and the new position.
        com.selnotia.util.Collections.RecordIterator ite = mergeIndex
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
          ite = fLR ? mergeIndex.query(null, startRow, startCol
              - 1, endRow, startCol - 1) : mergeIndex.query(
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

    /**
     * Drawing layers of this sheet, indexed by book view.
     */
    private final class DrawingList extends CopyableItem {

        private final ObjectList items;

        DrawingList() {
            items = new ObjectList(Drawing.class);
            // Slots are indexed by view index, so the default view's drawing goes into whatever
            // slot that view's index names.
            addItem(new Drawing(SheetModel.this, SheetModel.this.book.defaultView));
        }

        private SheetModel owner() {
            return SheetModel.this;
        }

        @Override
        public CopyableObject newInstance(CopyInfo cookie) {
            return ((SheetModel) SheetModel.this.getCopy(cookie)).new DrawingList();
        }

        @Override
        public void copy(Copyable source, CopyInfo cookie) {
            DrawingList source1 = (DrawingList) source;
            // A deep copy replaces every slot. Otherwise slot 0 is copied in place and the rest
            // depends on whether both sheets share a book.
            if (cookie.isDeep()) {
                items.copy(source1.items, cookie);
            } else {
                itemAt(0).copy(source1.itemAt(0), cookie);
                // Within one book the view indices line up, so the other slots are cloned and any
                // slots beyond the source's count are cleared.
                if (source1.owner().book == SheetModel.this.book) {
                    for (int i = 1; i < source1.count(); i++) {
                        Drawing drawing = source1.itemAt(i);
                        items.put(i, (drawing != null) ? drawing.clone(cookie) : null);
                    }
                    for (int i = source1.count(); i < count(); i++) {
                        items.set(i, null);
                    }
                } else {
                    // In another book the source's view indices mean nothing, so each view of this
                    // book gets either an empty slot or a freshly attached drawing.
                    for (int i = 1; i < SheetModel.this.book.getViewCount(); i++) {
                        BookView view = SheetModel.this.book.getView(i);
                        if (view == null) {
                            items.put(i, null);
                        } else {
                            SheetModel.this.attachView(view);
                        }
                    }
                }
            }
        }

        Drawing addItem(Drawing item) {
            items.put(item.getView().getIndex(), item);
            return item;
        }

        void removeItem(Drawing item) {
            // The slot is cleared rather than removed so later slots keep matching their view
            // indices.
            items.set(item.getView().getIndex(), null);
        }

        Drawing itemAt(int i) {
            return (Drawing) items.get(i);
        }

        Drawing first() {
            return itemAt(0);
        }

        int count() {
            return items.size();
        }

        int size() {
            return count();
        }

        Drawing get(int i) {
            return itemAt(i);
        }

    }

    private class PasteOperation {

        CellRect targetRange;

        Sheet sourceSheet;

        CellRect sourceArea;

        Sheet targetSheet;

        short sourceFlags;

        boolean extend;

        short mode;

        boolean formulaOnly;

        boolean skipLocked;

        private final boolean copyStyles;

        private final boolean copyContents;

        /**
         * There is one batch per paste; it is finished at the end of pasteRange.
         */
        private final MergedRange.Base task = new RefreshTask();

        /** mergeIndex that lie only in the target range */
        MergedRange lastLayer;

        /** mergeIndex that lie only in the source range */
        MergedRange firstLayer;

        /** mergeIndex that lie in both the source and the target range */
        MergedRange middleLayer;

        MergedRange.Change changeKey;


        /**
         * Disposes each chain and clears its head; called before every collection pass.
         */
        private void clearLayers() {
            if (null != lastLayer) {
                lastLayer.dispose();
                lastLayer = null;
            }
            if (null != firstLayer) {
                firstLayer.dispose();
                firstLayer = null;
            }
            if (null != middleLayer) {
                middleLayer.dispose();
                middleLayer = null;
            }
        }

        /**
         * The layer is shifted by changeKey, and it joins the batch only if it then needs an
         * update.
         */
        private void applyLayer(MergedRange layer) throws ProtectionException {
            layer.markRemoved(changeKey);
            if (layer.needsRequeue()) {
                task.add(layer);
            }
        }


        private void checkOverwrite() throws ProtectionException, CalcException {
            // This check applies only to a copy within this same sheet whose source and target
            // overlap; other pastes pass unchecked here.
            if (sourceSheet == SheetModel.this
                    && sourceArea.overlaps(targetRange)) { // copy overwrites itself
                if (sourceArea.getColCount() != targetRange.getColCount()
                        || sourceArea.getRowCount() != targetRange.getRowCount()) { // unmatched size
                    // With unmatched sizes, an overlapping paste is allowed only when the target
                    // starts a whole number of source heights and widths away. Example: a 3-row
                    // source at row 10 accepts a target at row 16 (offset 6) but rejects row 17
                    // (offset 7, remainder 1).
                    if ((targetRange.getFirstRow() - sourceArea.getFirstRow())
                            % sourceArea.getRowCount() != 0
                            || (targetRange.getFirstCol() - sourceArea.getFirstCol())
                                    % sourceArea.getColCount() != 0) {
                        throw new CalcException(CalcException.SIZE_MISMATCH);
                    }
                }
                // test overlapped shapes
                if (hasOverlappedShapes(sourceArea.getFirstRow(), sourceArea.getFirstCol(),
                        sourceArea.getLastRow(), sourceArea.getLastCol())) {
                    throw new ProtectionException(ProtectionException.OVERLAPPED);
                }
            }
        }

        private void pasteRange() throws SheetException, ProtectionException, CellException {
            SheetModel srcModel = (SheetModel) sourceSheet;
            SheetModel targetModel = (SheetModel) targetSheet;
            boolean marked = false;
            boolean flagsOut = false;
            // Bit 1 forces bit 2, so a dirty paste always keeps size. Bit 4 turns on format
            // copying.
            boolean dirty = (mode & 1) != 0;
            if (dirty) {
                mode |= 2;
            }
            boolean keepSize = (mode & 2) != 0;
            boolean copyFormat = (mode & 4) != 0;
            // define cell source
            final CloneSource n = new CloneSource(
                    SheetModel.this, srcModel);
            // This value is read once before the loop, so every cell touched by this paste gets
            // the same version.
            final int maxFontCount = book.cellStamp.current();
            // Linked values in the source book are recalculated before a dirty paste copies them.
            if (dirty && n.hasLinks()) {
                srcModel.book.getCalcEngine().update();
            }

            // 完全填充一个区域
            if(targetRange.getRowCount()==1&&targetRange.getColCount()==1&&extend){
            	int endRow=targetRange.getFirstRow()+sourceArea.getRowCount()-1;
            	endRow=endRow>1073741823?1073741823:endRow;
            	targetRange.setLastRow(	endRow);
            	int endCol=targetRange.getFirstCol()+ sourceArea.getColCount()-1;
            	endCol=endCol>32767?32767:endCol;
            	targetRange.setLastCol(endCol);

            }

            // loop to paste source cell range
            final int rowlen = targetRange.getRowCount();
            final int collen = targetRange.getColCount();
            final int rowlens = sourceArea.getRowCount();
            final int collens = sourceArea.getColCount();

            sourceFormat.assign(sourceArea);
            // This is copied after the single-cell extension, so cachedRange holds the grown
            // target.
            cachedRange.copyFrom(targetRange);

            // The target is tiled in source-sized steps, and firstLayer is copied once per tile.
            // Example: a 2-row source and target rows 20-25 give r0 = 20, 22, 24.
            for (int r0 = targetRange.getFirstRow(); r0 <= targetRange.getLastRow(); r0 += sourceArea.getRowCount()) {
                for (int c0 = targetRange.getFirstCol(); c0 <= targetRange.getLastCol(); c0 += sourceArea.getColCount()) {
                    n.begin();
                    for (MergedRange layer = firstLayer; null != layer; layer = layer
                            .next()) {
                        layer.copy(n,
                                r0 - sourceArea.getFirstRow(), c0 - sourceArea.getFirstCol())
                                .attach(SheetModel.this, false);
                    }
                    n.end();
                }
            }
            // Layers inside both ranges are copied once at the target offset and then unlinked
            // from the source sheet.
            for (MergedRange layer = middleLayer; null != layer; layer = layer
                    .next()) {
                layer
                        .copy(n,
                                targetRange.getFirstRow() - sourceArea.getFirstRow(),
                                targetRange.getFirstCol() - sourceArea.getFirstCol())
                        .attach(SheetModel.this, false);
                layer.detach(srcModel, false);
            }
            for (MergedRange layer = lastLayer; null != layer; layer = layer
                    .next()) {
                layer.detach(SheetModel.this, false);
            }
            // the rows are made below, as far as the rows used (a whole column is not made row by row)
            updateLayout();
            setRangeFlags(targetRange.getFirstRow(), targetRange.getLastRow(), false, true);
            int rowtimes = rowlen;
            // bursts rows/col blocks to accelerate paste.
            if (rowtimes == rowlens) {
                // Only when no tiling happens, trailing rows past the last used row of both sheets
                // are skipped. Example: source rows 0-9 with source last row 6, and target rows
                // 20-29 with target last row 25, give min(3, 4) = 3, so rowtimes drops from 10 to
                // 7. If endcount exceeds rowtimes, no rows are walked at all.
                int endcount = Math.min(sourceArea.getLastRow() - srcModel.getLastRowIndex(),
                                targetRange.getLastRow() - getLastRowIndex());
                if (endcount > rowtimes) {
                    rowtimes = 0;
                } else if (endcount > 0) {
                    rowtimes -= endcount;
                }
            }
            if (rowtimes > 0) {
                ensureRowCapacityFlag(
                        targetRange.getFirstRow() + rowtimes - 1, true);
            }

            FormulaEvaluator fe = book
                    .getCalcEngine();
            // walk backwards when the target overlaps the end of the source on the same sheet
            marked = sourceSheet == SheetModel.this
                    && targetRange.getFirstRow() <= sourceArea.getLastRow()
                    && targetRange.getLastRow() >= sourceArea.getLastRow()
                    && targetRange.getFirstCol() <= sourceArea.getLastCol()
                    && targetRange.getLastCol() >= sourceArea.getFirstCol();
            // Walking backwards keeps source rows from being overwritten before they are read.
            // Example: source rows 0-4 and target rows 2-6 on one sheet; going forward, row 2
            // would be written from row 0 before row 2 is read as a source row. Going backwards, t
            // starts at 4, so row 6 is written from row 4 first.
            final int rowStart = marked ? rowtimes - 1 : 0;
            final int rowEnd = marked ? -1 : rowtimes;
            final byte rowStep = marked ? (byte) -1 : 1;
            for (int t = rowStart; t != rowEnd; t += rowStep) {
                // t % rowlens maps a target offset back onto the source, so a target taller than
                // the source repeats it. Example: rowlens 3 and t 4 read source row first+1.
                RowBlock rblock = srcModel
                        .getRow(sourceArea.getFirstRow() + t % rowlens);
                int r = targetRange.getFirstRow() + t;
                RowBlock rBlocks = ensureRow(r);
                int colsToCopy = collen;
                if (colsToCopy == collens) {
                    // The same trimming applies to columns, using the used widths of this source
                    // row and target row; a missing source row counts as width 0.
                    int damplen = Math.min(sourceArea.getLastCol()
                            - ((null == rblock ? 0 : rblock.getCellCount()) - 1),
                            targetRange.getLastCol() - (rBlocks.getCellCount() - 1));
                    if (damplen > colsToCopy) {
                        colsToCopy = 0;
                    } else if (damplen > 0) {
                        colsToCopy -= damplen;
                    }
                }
                if (colsToCopy > 0) {
                    rBlocks.ensureCapacity(targetRange.getFirstCol()
                            + colsToCopy - 1);
                }
                marked = sourceSheet == SheetModel.this
                        && targetRange.getFirstCol() <= sourceArea.getLastCol()
                        && targetRange.getLastCol() >= sourceArea.getLastCol()
                        && targetRange.getFirstRow() <= sourceArea.getLastRow()
                        && targetRange.getLastRow() >= sourceArea.getFirstRow();

                final int colStart = marked ? colsToCopy - 1 : 0;
                final int colEnd = marked ? -1 : colsToCopy;
                final byte colStep = marked ? (byte) -1 : 1;
                for (int z = colStart; z != colEnd; z += colStep) {
                    int c = sourceArea.getFirstCol() + z % collens;
                    Cell s = null == rblock ? null : rblock
                            .getCell(c);
                    c = targetRange.getFirstCol() + z;
                    // The cells array is indexed directly; capacity was ensured up to firstCol +
                    // colsToCopy - 1, and z never reaches colsToCopy.
                    Cell cell = rBlocks.cells[c];
                    // A missing target cell is treated as having the book's unused-table format.
                    CellFormat format = null == cell ? book
                            .getUnusedTable() : cell.getFormat(); // current
                    CellFormat newfmt = format;
                    MarkerList markers = null;
                    boolean copyDirect = copyStyles;
                    if (copyFormat) {
                        newfmt = srcModel.book.getDefaultCellFormat();
                        if (null != s) {
                            newfmt = s.getFormat();
                            if (keepSize) {
                                markers = s.getMarkers();
                            }
                        }
                        // A format from another book is cloned for this one before being adjusted.
                        if (n.isOtherBook()) {
                            newfmt = newfmt.cloneFor(n);
                        }
                        if (copyDirect || n.isOtherBook()) {
                            newfmt = book.cellFormats.adjust(newfmt, false);
                        }
                        if (hasChanges && copyContents) {
                            newfmt = book.cellFormats.adjustForSheet(newfmt);
                        }
                    }
                    boolean isF = null != s && s.isFormula();
                    boolean wasF = null != cell && cell.isFormula();
                    boolean isR = null != s && s.isRichText();
                    boolean wasR = null != cell && cell.isRichText();
                    flagsOut |= wasF & dirty;

                    // With dirty set, the result's formula state follows the source. With only
                    // keepSize, formula and rich-text state are dropped. Otherwise the current
                    // state is kept.
                    boolean tryForm = dirty ? isF : (keepSize ? false
                            : wasF);
                    boolean tryRS = dirty ? false : (keepSize ? false : wasR);

                    if ((dirty && isF) || (dirty && isR)
                            || wasF != tryForm || wasR != tryRS || (copyFormat && format != newfmt)
                            || (keepSize && null != s && s.hasContent())) {
                        // The existing cell is reused only when its formula and rich-text kind
                        // already match the wanted kind; otherwise a new cell of the right kind
                        // replaces it.
                        if (null != cell && wasF == tryForm
                                && wasR == tryRS) {
                            if (dirty && isF) {
                                cell
                                        .setFormula(resolveCellView(r,
                                                c, s, n));
                            } else if (dirty && isR && wasR) {
                                Cell srcCell = s;
                                Cell destCell = cell;
                            }
                            if (copyFormat) {
                                cell.setFormat(newfmt);
                            }
                            if (keepSize) {
                                if (null != s) {
                                    cell.copyContent(s);
                                    if (null != markers) {
                                        cell.setMarkers(markers, n);
                                    }
                                } else
                                    cell.clearContent();
                            }
                        } else {
                            Cell copy;
                            if (tryForm) {
                                copy = fe.createFormulaCell(SheetModel.this,
                                        copyFormat ? newfmt : format, r, c, resolveCellView(r, c, s,
                                                n));
                            } else {
                                copy = new Cell(SheetModel.this,
                                        copyFormat ? newfmt : format);
                            }
                            if (keepSize) {
                                if (null != s) {
                                    copy.copyContent(s);
                                    if (null != markers) {
                                        copy.setMarkers(markers, n);
                                    }
                                }
                            } else if (null != cell)
                                copy.copyFrom(cell);
                            cell = copy;
                            rBlocks.cells[c] = copy;
                        }

                        if (null != cell) {
                            cell.setStamp(maxFontCount);
                            // A cell left with no content, no dependents and the default format is
                            // dropped. Each such removal pairs with a book.cellStamp.decrement call.
                            if (!cell.hasContent() && !cell.hasDependents()
                                    && cell.getFormat() == book
                                            .getUnusedTable()) { // clean back to default
                                rBlocks.cells[c] = null;
                                book.cellStamp.decrement();
                            }
                        }
                    } else if (null != cell) {
                        if (null == s) {
                            // Mode 7 sets all three bits; an empty source cell then removes the
                            // target cell outright.
                            if (mode == 7) { // erase all in paste mode
                                rBlocks.cells[c] = null;
                                book.cellStamp.decrement();
                                continue;
                            }
                            if (copyFormat)
                                cell.setFormat(book
                                        .getUnusedTable());
                        }

                        if (keepSize && cell.hasContent()) {
                            cell.clearContent();
                            cell.setStamp(maxFontCount);
                        }
                        boolean def = !cell.hasContent()
                                && cell.getFormat() == book
                                        .getUnusedTable();
                        if (cell.isFormula()) {
                            if (dirty) {
                                if (def) {
                                    rBlocks.cells[c] = null;
                                    book.cellStamp.decrement();
                                    continue;
                                }
                                // replace with a plain cell that keeps the content
                                final Cell copy = new Cell(SheetModel.this, cell.getFormat());
                                copy.copyFrom(cell);
                                rBlocks.cells[c] = copy;
                                copy.setStamp(maxFontCount);
                            } else {
                                cell.setStamp(maxFontCount);
                            }
                        } else {
                            if (cell.isRichText()) {
                                if (dirty) {
                                    if (def) {
                                        rBlocks.cells[c] = null;
                                        book.cellStamp.decrement();
                                        continue;
                                    }
                                    // replace with a plain cell that keeps the content
                                    final Cell copy = new Cell(SheetModel.this, cell.getFormat());
                                    copy.copyFrom(cell);
                                    rBlocks.cells[c] = copy;
                                    copy.setStamp(maxFontCount);
                                } else {
                                    cell.setStamp(maxFontCount);
                                }
                            } else if (def) {
                                rBlocks.cells[c] = null;
                                book.cellStamp.decrement();
                            }
                        }
                    }
                    // The marked flag is carried over only when dirty, keepSize and copyFormat are
                    // all set.
                    if (dirty && keepSize && copyFormat && null != s
                            && s.isMarked()) {
                        if (null != cell) {
                            cell.setMarked(true);
                        }
                    }
                }
                cellStoreFactory.compact(r);
            }
            shrink();
            int count = 0;
            // Row infos and header/footer are copied only when both source and target are whole
            // rows; the column case below matches this. When both apply, count is 2 and the
            // top-left text is copied too.
            if (sourceArea.isEntireRows()
                    && targetRange.isEntireRows()) {
                if (copyFormat) {
                    rowInfos.copyFrom(targetRange.getFirstRow(),
                            targetRange.getRowCount(), sourceArea.getFirstRow(),
                            sourceArea.getRowCount(), srcModel.rowInfos, copyStyles, n);
                }
                if (keepSize) {
                    rowBreaks.copyFrom(targetRange.getFirstRow(),
                            targetRange.getLastRow(), srcModel.rowBreaks, sourceArea
                                    .getFirstRow(), sourceArea.getRowCount());
                }
                count += 1;
            }
            if (sourceArea.isEntireCols()
                    && targetRange.isEntireCols()) {
                if (copyFormat) {
                    colInfos.copyFrom(targetRange.getFirstCol(),
                            targetRange.getColCount(), sourceArea.getFirstCol(),
                            sourceArea.getColCount(), srcModel.colInfos, copyStyles, n);
                }
                if (keepSize) {
                    colBreaks.copyFrom(targetRange.getFirstCol(),
                            targetRange.getLastCol(), srcModel.colBreaks, sourceArea
                                    .getFirstCol(), sourceArea.getColCount());
                }
                count += 1;
            }
            if (count != 0) {
                refreshAll(false, true);
                if (keepSize && count == 2) {
                    setTopLeftText(srcModel.getTopLeftText());
                }
            }
            if (keepSize || dirty) {
                boolean changedSize = targetModel != null
                        || formulaOnly
                        || copyStyles;
                SheetModel ss = targetModel == null ? srcModel : targetModel;
            }
            boolean handled = true;

            // Finishing the batch redraws only if some layer was queued during this paste.
            task.finishUpdate();
            if (!handled)
                book.invalidateAll();
            updateLayout();
            // Pasted contents (keepSize, which a dirty paste sets too) change the values formulas
            // read or are formulas themselves, so the formulas are calculated again.
            if (flagsOut || keepSize)
                book.refreshFormulas();
        }

        /**
         * Releases the three chains through LayerManager and drops changeKey; the chain fields
         * themselves stay set.
         */
        void releaseLayers() {
            RangeIndex.releaseChain(lastLayer);
            RangeIndex.releaseChain(firstLayer);
            RangeIndex.releaseChain(middleLayer);
            changeKey = null;
        }

        PasteOperation(RangeArea2 range,
                Sheet source, RangeArea2 area, Sheet target,
                short flags, boolean extend, short paste,
                boolean dirty, boolean colSize, boolean contentPaste)
                throws SheetException, ProtectionException, CalcException {
            this.targetRange = new CellRect(range);
            this.sourceSheet = source;
            this.sourceArea = new CellRect(area);
            this.targetSheet = target;
            this.sourceFlags = flags;
            this.extend = extend;
            this.mode = paste;
            this.formulaOnly = dirty;

            this.copyStyles = colSize;
            this.copyContents = contentPaste;
            if (mode == 4) {
                sourceFlags |= 0x4000;
            }
            boolean ret = false;

            // Both checks run before any layer is collected, so a throw here leaves no layer
            // shifted or linked.
            checkOverwrite();
            checkLocked(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), flags);

            SheetModel srcModel = (SheetModel) source;
            short lf = 0;
            if ((mode & 4) != 0) {
                lf |= 1;
                if (area.isMultiCell()) {
                    Cell c1 = getCell(range.getFirstRow(), range.getFirstCol());
                    Cell c2 = getCell(range.getLastRow(), range.getLastCol());
                    // When the target corners are both merged and the first merge found covers
                    // exactly the target range, bit 4 is cleared from mode and bit 1 from lf. That
                    // turns off format copying in pasteRange.
                    if (null != c1 && null != c2 && c1.format.merged && c2.format.merged) {
                        Collections.RecordIterator merges = mergeIndex.query(MergedRange.KEY, range.getFirstRow(), range.getFirstCol(),
                                range.getLastRow(), range.getLastCol());
                        MergedRange obj = merges.hasNext() ? (MergedRange) merges.next() : null;
                        if (null != obj && obj.sameRange(range)) {
                            mode &= 0xfffb;
                            lf &= 0xfffe;
                        }
                        merges.close();
                    }
                }
            }
            if ((mode & 3) != 0) {
                lf |= 6;
            }
            // Layers are collected only when copyStyles is false; otherwise all three chains stay
            // null and the layer loops in pasteRange do nothing.
            if (!copyStyles) {
                changeKey = MergedRange.Change.create(mode,
                        srcModel, area.getFirstRow(), area.getFirstCol(),
                        area.getLastRow(), area.getLastCol(), SheetModel.this,
                        range.getFirstRow(), range.getFirstCol(), formulaOnly);
                // collect the mergeIndex linked to the source and target ranges
                do {
                    // Collection repeats while the batch asks for a retry; each pass first
                    // disposes the chains built by the pass before.
                    clearLayers();
                    Collections.RecordIterator ls = mergeIndex.query(null,
                            area, range);
                    if (srcModel == SheetModel.this) {
                        while (ls.hasNext()) {
                            MergedRange l = (MergedRange) ls.next();

                            // s means the layer lies inside the source, d inside the target. A
                            // layer that crosses either boundary is shifted instead of copied.
                            boolean s = l.isWithin(area.getFirstRow(),
                                    area.getFirstCol(), area.getLastRow(), area.getLastCol());
                            boolean d = l.isWithin(range.getFirstRow(),
                                    range.getFirstCol(), range.getLastRow(), range.getLastCol());
                            if ((!s && l.intersects(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol()))
                                    || (!d && l.intersects(range.getFirstRow(),
                                            range.getFirstCol(), range.getLastRow(), range.getLastCol()))) {

                                applyLayer(l);

                            }
                            if (!l.isDeleted()) {
                                // A layer inside the source goes to middleLayer if it also lies
                                // inside the target and accepts lf, else to firstLayer. A layer
                                // only inside the target goes to lastLayer. Chains are pushed at
                                // the head, so they run in reverse cursor order.
                                boolean in = s && l.hasMode(mode); // in layer
                                boolean intersect = l.acceptsLink(lf) && d; // intersect layer
                                if (in) {
                                    l.setSourceChange(changeKey);
                                    if (intersect) {
                                        l.setTargetChange(changeKey);
                                        l.setNext(middleLayer);
                                        middleLayer = l;
                                        continue;
                                    }
                                    l.setNext(firstLayer);
                                    firstLayer = l;
                                    continue;
                                }
                                if (intersect) {
                                    l.setTargetChange(changeKey);
                                    l.setNext(lastLayer);
                                    lastLayer = l;
                                }
                            }
                        }
                        ls.close();
                    } else {
                        Collections.RecordIterator sls = srcModel.mergeIndex.query(null,
                                area);
                        while (sls.hasNext()) {
                            MergedRange l = (MergedRange) sls.next();
                            // For another sheet, source mergeIndex inside the area go to firstLayer.
                            // With formulaOnly, a layer must also support values and is marked as
                            // a source. Layers only partly inside are shifted.
                            if (l.isWithin(area.getFirstRow(), area.getFirstCol(), area
                                    .getLastRow(), area.getLastCol())) {
                                if (!l.isDeleted() && l.hasMode(mode)
                                        && (!formulaOnly || l.supportsValues())) {
                                    l.setSourceChange(changeKey);
                                    if (formulaOnly) {
                                        l.markSource(changeKey);
                                    }
                                    l.setNext(firstLayer);
                                    firstLayer = l;
                                }
                                continue;
                            }
                            applyLayer(l);
                        }
                        sls.close();
                        Collections.RecordIterator tls = mergeIndex
                                .query(null, range);
                        while (tls.hasNext()) {
                            MergedRange l = (MergedRange) tls.next();
                            // Target mergeIndex inside the range that accept lf go to lastLayer. The
                            // others are shifted unless skipLocked is set.
                            if (!l.isDeleted() && l.isWithin(range.getFirstRow(), range.getFirstCol(),
                                    range.getLastRow(), range.getLastCol())) {
                                if (l.acceptsLink(lf)) { // intersect
                                    l.setTargetChange(changeKey);
                                    l.setNext(lastLayer);
                                    lastLayer = l;
                                }
                                continue;
                            }
                            if (!skipLocked) {
                                applyLayer(l);
                            }
                        }
                        tls.close();
                    }
                } while (task.processPending(area, range));
            }
            ret = true;
            if (!ret)
                releaseLayers();
        }

    }

	// view over the sheet's option bits; a flag reads true while its bit is clear
	public class Listener
	{
		private Listener() {}

		/**
		 * Setting a flag to true clears its bit and false sets it; the other bits in flagBits are
		 * left as they are.
		 */
		public boolean isFlag1(){return (flagBits & 1) == 0;}
		public void setFlag1(boolean flag){if(flag) flagBits &= ~1; else flagBits |= 1;}
		public boolean isFlag2(){return (flagBits & 2) == 0;}
		public void setFlag2(boolean flag){if(flag) flagBits &= ~2; else flagBits |= 2;}
		public boolean isFlag1000(){return (flagBits & 0x1000) == 0;}
		public void setFlag1000(boolean flag){if(flag) flagBits &= ~0x1000; else flagBits |= 0x1000;}
		public boolean isFlag100(){return (flagBits & 0x100) == 0;}
		public void setFlag100(boolean flag){if(flag) flagBits &= ~0x100; else flagBits |= 0x100;}
		public boolean isFlag200(){return (flagBits & 0x200) == 0;}
		public void setFlag200(boolean flag){if(flag) flagBits &= ~0x200; else flagBits |= 0x200;}
		public boolean isFlag4(){return (flagBits & 4) == 0;}
		public void setFlag4(boolean flag){if(flag) flagBits &= ~4; else flagBits |= 4;}
		public boolean isFlag8(){return (flagBits & 8) == 0;}
		public void setFlag8(boolean flag){if(flag) flagBits &= ~8; else flagBits |= 8;}
		public boolean isFlag10(){return (flagBits & 0x10) == 0;}
		public void setFlag10(boolean flag){if(flag) flagBits &= ~0x10; else flagBits |= 0x10;}
		public boolean isFlag20(){return (flagBits & 0x20) == 0;}
		public void setFlag20(boolean flag){if(flag) flagBits &= ~0x20; else flagBits |= 0x20;}
		public boolean isFlag80(){return (flagBits & 0x80) == 0;}
		public void setFlag80(boolean flag){if(flag) flagBits &= ~0x80; else flagBits |= 0x80;}
		public boolean isFlag40(){return (flagBits & 0x40) == 0;}
		public void setFlag40(boolean flag){if(flag) flagBits &= ~0x40; else flagBits |= 0x40;}
		public boolean isFlag2000(){return (flagBits & 0x2000) == 0;}
		public void setFlag2000(boolean flag){if(flag) flagBits &= ~0x2000; else flagBits |= 0x2000;}
		public boolean isFlag400(){return (flagBits & 0x400) == 0;}
		public void setFlag400(boolean flag){if(flag) flagBits &= ~0x400; else flagBits |= 0x400;}
		public boolean isFlag4000(){return (flagBits & 0x4000) == 0;}
		public void setFlag4000(boolean flag){if(flag) flagBits &= ~0x4000; else flagBits |= 0x4000;}
		/**
		 * Protection is kept in its own boolean, so unlike the flags above it reads true when set.
		 */
		public boolean isProtected(){return protectedFlag;}
		public void setProtected(boolean flag){protectedFlag = flag;}
		public boolean isFlag800(){return (flagBits & 0x800) == 0;}
		public void setFlag800(boolean flag){if(flag) flagBits &= ~0x800; else flagBits |= 0x800;}
		public short getDefaultOptions(){return defaultOptions;}
		public void setDefaultOptions(short option){defaultOptions = option;}
		
		public boolean isChartSheet(){return SheetModel.this.isChartSheet();}

		/** Hides the zero values of the sheet's default view (the file's showZeros, inverted). */
		public void setHideZeros(boolean hide){getDefaultView().setShowZeros(!hide);}
		/** Hides the grid lines of the sheet's default view (the file's showGridLines, inverted). */
		public void setHideGridLines(boolean hide){getDefaultView().setGridlinesVisible(!hide);}
		
		/**
		 * Reads go through isSummaryAfter(), but writes set the summaryAfter field directly.
		 */
		public boolean isRowOutlineSummary(){return rowInfos.isSummaryAfter();}
		public void setRowOutlineSummary(boolean flag){rowInfos.setSummaryAfter(flag);}
		public boolean isColOutlineSummary(){return colInfos.isSummaryAfter();}
		public void setColOutlineSummary(boolean flag){colInfos.setSummaryAfter(flag);}
	}

	public static SheetModel fromSheet(Sheet sheet)
	{
		// Null gives null; any Sheet that is not a SheetModel fails the cast with
		// ClassCastException.
		return sheet==null ? null : (SheetModel) sheet;
	}

	public static byte defaultLevel(){return 64;}

	private class RowWalker {
		int startRow;
		int startCol;
		int endRow;
		int endCol;
		boolean clearFlag;
		short flagBits, mode;
		boolean keepFormat;
		boolean extended;
		boolean skipLocked;

		private final MergedRange.Base notifier = new RefreshTask();
		MergedRange listHead;
		MergedRange.Change changeRecord;

		/**
		 * This is used for merged ranges that cross the area's edge. In extended mode, those that
		 * ask for notice are queued for notifier.finishUpdate().
		 */
		private void applyChange(MergedRange range) throws SheetStateException
		{
			range.markRemoved(changeRecord);
			if (extended)
			{
				if (range.needsRequeue())
				{
					notifier.add(range);
				}
			}
		}

		void apply() 
		{
			int i;
			int k;
			// Only the cell loop uses the end row clamped to the last used row. Row and column
			// styling and invalidation use the unclamped this.endRow.
			int endRow = this.endRow;
			if(endRow>getLastRowIndex())
				endRow = getLastRowIndex();
			boolean clearPattern = false, clearNumFormat = false;
			// A protected sheet that skips locked cells applies the locked variant of the default
			// style.
			CellFormat style = skipLocked && protectedFlag ? book.lockedStyles.get(book.getDefaultCellFormat()) : book.getDefaultCellFormat();
			if( (mode&1)!=0 )
			{
				// A full-column area (rows 0..1073741823) styles the column infos, and a full-row
				// area (cols 0..32767) styles the row infos. Anything narrower is restyled per
				// line later, but only when keepFormat is set.
				if (startRow == 0 && this.endRow == 1073741823)             	
					colInfos.setStyle(startCol, endCol, style);
				else
					clearPattern = true;

				if (startCol == 0 && endCol == 32767)
				{
					rowInfos.setStyle(startRow, this.endRow, style);    
				}
				else 
					clearNumFormat = true;
			}       
			// One undo mark covers the whole operation. Every touched cell is tagged with it, and
			// it is committed only after all steps below.
			int workbook_undo_p_index_ = book.undoLog.mark();
			for (i = startRow; i <= endRow; i++)
			{
				// Clearing removes the entire row, whatever the column bounds.
				if(clearFlag)
				{
					clearCellAt(i);
					continue;
				}
				RowBlock rec = cellStoreFactory.get(i);
				if (rec != null)
				{
					// When both mode bits are set and no explicit format has to survive, the cells
					// are dropped in bulk instead of one by one.
					if((mode&(1|2))==(1|2)&&(style==book.getDefaultCellFormat()||!keepFormat))
					{
						rec.clearCells(startCol,endCol-startCol+1);
					}
					else
					{
						// The column loop stops at whichever comes first, the row's last used
						// column or endCol.
						int colCount_ = rec.getLastCol();
						if (colCount_ > endCol)
							colCount_ = endCol;

						for (k = startCol;k<=colCount_; k++)
						{
							Cell cell= rec.cells[k];
							if(cell==null) continue;
							cell.setUndoIndex(workbook_undo_p_index_);
							if((mode&1)!=0)
							{
								cell.setFormat(style);
							}
							else
							{
								// A cell already in the target style is removed. A shared cell is
								// replaced by a fresh Cell with the old style, so the shared
								// instance is never changed. Any other cell just detaches its
								// style.
								CellFormat oldStyle = cell.getFormat();
								if(oldStyle == style){
									rec.removeCell(k);
								}
								else if(cell.isShared())
								{
									rec.removeCell(k);
									rec.setCell(k, (cell = new Cell(SheetModel.this, oldStyle)));
								}
								else
								{
									cell.detachStyle();
								}
							}
							cell.setDirty(false);
						}
					}
					// Each row is compacted as soon as it has been processed.
					cellStoreFactory.compact(i);
				}
			}
			if (keepFormat) {
				if (clearNumFormat)
				{
					RowNode row;
					// This walks row-info runs: i jumps to the end of each run plus one. For
					// example, with startRow 3, a run ending at 9 and endRow 12, rows 3..9 are
					// styled first and the walk goes on at 10.
					for (i = startRow; i <= this.endRow; i = row.lastIndex + 1)
					{
						row = getRowInfo(i);
						if (row.getFormat() != style)
						{ 
							// The run's end is clamped so styling never passes the requested end
							// row.
							k = row.lastIndex;
							if (k > this.endRow) k = this.endRow;

							fillCellsWith(i, startCol, k, endCol, style);
						}
					}
				}
				if (clearPattern)
				{
					RowNode col;
					for (i = startCol; i <= endCol; i = col.lastIndex + 1)
					{
						col = getColInfo(i);
						if (col.getFormat() != style)
						{
							k = col.lastIndex;
							if (k > endCol) k = endCol;                            
							fillCellsWith(startRow, i, this.endRow, k, style);
						}
					}
				}
			}
			// Merged ranges lying wholly inside the area are updated only after their cells have
			// changed.
			for (MergedRange range = listHead; range != null; range = range.next())
			{   		
				range.update(SheetModel.this,false);
			}
			
			// Pivot refresh and shrinking happen before the undo commit, and layout, views and row
			// invalidation follow it.
			notifier.finishUpdate();
			shrink();
			book.undoLog.commit();
			updateLayout();
			book.refreshViews();
			setRangeFlags(startRow,this.endRow,false,true);
			// cleared contents are values formulas read
			if (clearFlag || (mode & 2) != 0)
				book.refreshFormulas();
		}

		void release() 
		{
			RangeIndex.releaseChain(listHead);
			changeRecord = null;
		}

		RowWalker(int row1, int col1, int row2, int col2, boolean clear,
				short flags, short clearMode, boolean keep, boolean extend, boolean skip, boolean inPlace)	throws MergedRangeException, SheetStateException
		{
			startRow = row1;
			startCol = col1;
			endRow = row2;
			endCol = col2;
			clearFlag = clear;
			flagBits = flags;
			mode = clearMode;
			keepFormat = keep;
			extended = extend;
			skipLocked = skip;
			
			// Only this walker's copy of the flags changes; checkLocked below still receives the
			// original flags.
			if (mode == 1)
				flagBits |= 0x4000;
			
			if (extend)
			{
				// changeRecord exists only in extended mode; otherwise it stays null.
				changeRecord = MergedRange.Change.create(clearMode, SheetModel.this, row1, col1, row2, col2);
				// Each pass rebuilds the chain of ranges inside the area and applies the change at
				// once to ranges that cross it. The scan repeats while the notifier reports that
				// the area must be rescanned.
				do{
					if(listHead!=null)
					{
						listHead.dispose();
						listHead=null;
					}
					Collections.RecordIterator itr = mergeIndex.query(null, row1, col1, row2, col2);
					while (itr.hasNext())
					{
						MergedRange range = (MergedRange) itr.next();
						if (skipLocked && range.getKind() == MergedRange.LOCKED_KIND)
						{
							continue;
						}
						if (range.isWithin(row1, col1, row2, col2))
						{
							// In-place mode collects pending ranges and records nothing. Otherwise
							// a range joins only if it accepts this clear mode, and it records the
							// change.
							if ((inPlace ? range.isPending() : range.hasMode(clearMode)))
							{
								if (!inPlace)
									range.record(changeRecord);

								range.setNext(listHead);
								listHead = range;
							}
						}
						else
							applyChange(range);
					}
					itr.close();
				} while(notifier.processPending(row1,col1,row2,col2));
			}
			checkLocked(row1, col1, row2, col2, flags);
			if(false)
				release();
		}
	}

	public void addColPageBreak(int c)
	{
		printInfo.getColBreaks().add(c);
	}

	public ShapeNode addGRObject(short type, double x, double y, double w, double h) throws BookException
	{
		// An invalid type throws code 37. A valid type with no case below throws
		// InvalidOperationException. The public type numbers differ from the shape codes passed to
		// the drawing.
		if (!ShapeNode.isValidType(type))
			throw new BookException((short) 37);

		Bounds bounds = new Bounds();
		bounds.set(x, y, w, h);
		Shape obj;
		switch (type)
		{
			case 0:
				obj = getPrimaryDrawing().addShape((short) 2,bounds);
				break;
			case 1:
				obj = getPrimaryDrawing().addShape((short) 0,bounds);
				break;
			case 2:
				obj = getPrimaryDrawing().addShape((short) 1,bounds);
				break;
			case 4:
				obj = getPrimaryDrawing().addFormShape((short) 5,bounds);
				break;
			case 5:
				obj = getPrimaryDrawing().addShape((short) 3,bounds);
				break;
			case 7:
				obj = getPrimaryDrawing().addObject(bounds);
				break;
			default:
				throw new InvalidOperationException();
		}

		return obj.handle.getObject();
	}

	public void addRowPageBreak(int r)
	{
		printInfo.getRowBreaks().add(r);
	}

	public void autoFill(int row, int col, int endRow, int endCol, int fillDirection, int copyDirection, int style) throws BookException
	{
		book.getAutoFiller().fill(this,row, col, endRow, endCol, fillDirection, copyDirection, style);
	}

	public void clearRange(int startRow, int startCol, int endRow, int endCol, short mode)
		throws BookException
	{
		// Clearing keeps the cells' rows, passes no flag bits and runs in extended mode.
		clear(startRow, startCol, endRow, endCol, false, (short) 0, mode, true);
	}

	/**
	 * copyDataFromArray
	 * @param startRow int row-index where copying starts
	 * @param startCol int col-index where copying starts
	 * @param endRow int row-index where copying ends
	 * @param endCol int col-index where copying ends
	 * @param data double[][] two dimensional array of data
	 * @throws BookException
	 */
	public void copyDataFromArray(int startRow, int startCol, int endRow,
		int endCol, double[][] data) throws BookException
	{
		// data is indexed relative to the start, so it needs at least (endRow-startRow+1) rows of
		// (endCol-startCol+1) values. For rows 10..12 and cols 2..3 that is 3x2, and cell (11,3)
		// reads data[1][1].
		ensureRowCapacity(endRow);
		int x = startRow;
		while (x <= endRow)
		{
			ensureRow(x).ensureCapacity(endCol);
			int y = startCol;
			while (y <= endCol)
			{
				setNumber(x, y, data[x - startRow][y - startCol]);
				y++;
			}
			x++;
		}
	}

	/**
	 * copyDataToArray
	 * @param startRow int row-index where copying starts
	 * @param startCol int col-index where copying starts
	 * @param endRow int row-index where copying ends
	 * @param endCol int col-index where copying ends
	 * @param data double[][] two dimensional array of data
	 * @throws BookException
	 */
	public void copyDataToArray(int startRow, int startCol, int endRow,
		int endCol, double[][] data) throws BookException
	{
		// data must be at least as large as the area. Its rows and columns start at index 0 for
		// startRow and startCol.
		for(int row=startRow;row<=endRow;row++)
			for(int col=startCol;col<=endCol;col++)
			{
				data[row - startRow][col - startCol] = getCellNumber(row, col, true);
			}
	}

	public void copyRange(int row1, int col1, int row2, int col2, Sheet fsheet, int row1_, int col1_, int row2_, int col2_, short mode)
	throws BookException
	{
		try
		{
			// The two rectangles are shared fields, so overlapping calls overwrite each other's
			// bounds. Runtime failures come back as BookException.
			sourceFormat.set(row1_, col1_, row2_, col2_);
			cachedRange.set(row1, col1, row2, col2);
			copyRange(cachedRange, fsheet, sourceFormat, null, (short) 0, false, mode, false);
		}
		catch (RuntimeException e)
		{
			throw new BookException(e);
		}
	}

	public void setRange(int displayCol1, int displayCol1_2, int row2,
			int col2, Sheet fsheet, int row1, int col1, int row2_, int col2_, boolean bExternal, short mode, boolean bTransposed, boolean b)
			throws MergedRangeException, SheetStateException, XmlFormatException, BookException
	{
		// The first four indexes give the destination and the last four the source.
		sourceFormat.set(row1, col1, row2_, col2_);
		cachedRange.set(displayCol1, displayCol1_2, row2, col2);
		pasteRangeNow(cachedRange, fsheet, sourceFormat, (Sheet)null, (short) 7, bExternal, mode, bTransposed, false, b);
	}

	public CellRange getActiveRange()
	{
		updateBounds(selection);
		return  new CellRange(selection,this);
	}

	public CellRange getArrayFormulaRange(int rowIndex, int colIndex)
	{
		CellRange r = null;
		Cell cell = getCell(rowIndex, colIndex);
		if(cell != null)
		{
			CellAnchor pd=cell.getAnchor();
			if (pd != null && pd.isArray())
				r=new CellRange(pd.getRow1(), pd.getCol1(),pd.getRow2(),pd.getCol2(),this);
		}
		return r;
	}
	/** The style sheet of the sheet's book. */
	public StyleSheet getStyleSheet()
	{
		return book.getStyleSheet();
	}

	public Workbook getBook()
	{
		return book;
	}

	public int getColOutlineLevel(int col)
	{
		return colInfos.getOutlineLevel(col);
	}

	public short getColOutlineType(int col)
	{
		return colInfos.getOutlineType(col);
	}

	public String getColText(int col)
	{
		return colBreaks.get(col);
	}

	public int getColWidth(int col)
	{
		return colInfos.getSize(col);
	}

	public ConditionalFormat[] getConditionalFormats(int rowIndex, int colIndex)
	{
		RangeArea2[] rangeArray = new CellRect[] {new CellRect(rowIndex, colIndex)};
		return getConditionalFormats(rangeArray);
	}

	public ConditionalFormat[] getConditionalFormats(RangeArea2[] rangeArray)
	{
		// -1 means no handle found yet, and -2 means the areas disagree. A second area mapping to
		// a different handle forces -2.
		int nHandle = -1;
		for(int i=0;i<rangeArray.length;i++)
		{
			RangeArea2 du = rangeArray[i];

			int nHandleNew = findHandleIndex(du.getRow1(), du.getCol1(), du.getRow2(),du.getCol2());
			// && binds tighter than ||, so -2 from any single area always ends the search.
			if (nHandleNew == -2 || nHandleNew != -1 && nHandle != -1 && nHandleNew != nHandle)
			{
				nHandle = -2;
				break;
			}
			nHandle = nHandleNew;
		}
		// One shared handle returns its formats and no handle returns an empty array. Conflicting
		// areas get a single placeholder format with type and operator 0.
		if(nHandle >= 0)
		{
			return getRangeGroup(nHandle).getFormats(getBook().getStyleContext());
		}
		else if(nHandle==-1)
		{
			return new ConditionalFormat[0];
		}
		else
		{

			ConditionalFormat f= new ConditionalFormat(this);
			f.setType((short)0);
			f.setOperator((short)0);
			return new ConditionalFormat[]{f};
		}
	}

	// index of the handle covering the area; -1 when none touches it,
	// -2 when it is only partly covered or touched by several handles
	public int findHandleIndex(int row,int col,int row2,int col2)
	{
		int nHandle = -1;
		// Handles are scanned from the last. Exactly one area may intersect, and it must contain
		// both corners. Any other intersecting area, even in another handle, gives -2.
		for(int i=getRangeGroupCount()-1; i >= 0; i--)
		{
			RangeGroup pivot = getRangeGroup(i);
			if(pivot.intersects(row, col, row2,col2))
			{
				for(int j=pivot.getAreaCount() - 1;j >=0; j--)
				{
					CellRect r2=pivot.getRange(j);
					if(r2.intersects(row, col, row2,col2))
					{
						if(nHandle == -1 && r2.contains(row, col) && r2.contains(row2, col2))
						{
							nHandle = i;
							break;
						}
						else
						{
							return -2;
						}

					}
				}
			}
		}
		return nHandle;
	}



	void resetFormats(RangeGroup pivot,boolean startFromHead)
	{
		for (int j = pivot.getAreaCount(); j-- > 0;)
		{
			RangeArea2 du = pivot.getRange(j);
			updateRangeFlags(du.getRow1(),du.getRow2(), false, false,startFromHead);
		}
	}
	public void setConditionalFormats(ConditionalFormat[] lst,RangeArea2[] dus)
	{
		// Existing formats in the areas are removed first, so the new list replaces them rather
		// than stacking on them.
		clearRanges(dus);
		addConditionalFormats(lst, dus);
	}

	public void setConditionalFormats(ConditionalFormat[] lst, int row, int col)
	{
		setConditionalFormats(lst, new CellRect[] {
				new CellRect(row, col)        
			}        
		);
	}

	public void addConditionalFormats(ConditionalFormat[] lst,RangeArea2[] dus)
	{
		// Null or empty inputs leave the sheet unchanged.
		if (lst == null || lst.length == 0 || dus == null)
			return;
		RangeGroup pivot = null;
		for (int j = 0,count= getRangeGroupCount(); j < count; j++)
		{
			RangeGroup obj = getRangeGroup(j);
			// A handle with the same formats is reused, so the new areas join it instead of
			// creating a duplicate.
			if (obj.hasSameFormats(lst))
			{
				pivot = obj;
				break;
			}
		}
		if (pivot == null)
		{
			pivot = new RangeGroup(this); 
			for (int j = 0; j < lst.length; j++)
			{
				pivot.addFormat(lst[j]);
			}
			rangeGroups.add((Object) pivot);
		}
		RangeList rl = new RangeList();
		for (int j = 0; j < dus.length; j++)
			rl.add(dus[j]);
		pivot.addRanges(rl);
	}

	/** The conditions of a conditional format a reader read, on their ranges: a group of its own. */
	public void applyConditionalFormats(ConditionalFormat[] lst, CellRect[] ranges)
	{
		loadRows(lst, ranges);
	}

	/**
	 * Unlike addConditionalFormats, this always adds a new handle and never merges with an equal
	 * one.
	 */
	public void loadRows(ConditionalFormat[] lst,RangeArea2[] dus)
	{
		if (lst == null || lst.length == 0 || dus == null)
			return;
		RangeGroup pivot;
		pivot = new RangeGroup(this); 
		for (int j = 0; j < lst.length; j++)
		{
			pivot.addFormat(lst[j]);
		}
		rangeGroups.add((Object) pivot);
		RangeList rl = new RangeList();
		for (int j = 0; j < dus.length; j++)
			rl.add(dus[j]);
		pivot.addRanges(rl);
	}



	public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean bRowSet) throws BookException
	{
		// The first view that handles the request ends the loop. If no view does, nothing changes.
		int count = book.getViewCount();
		for (int i = 0; i < count; i++)
		{
			if (book.getView(i) != null && book.getView(i).autoFitColumns(this, row1, col1, row2, col2, bRowSet))
				return;
		}		
	}
	
	public void applyEdits(int op, int index, int copyFrom, int count, boolean isCol) throws BookException
	{
		int total = book.getViewCount();
		int i = 0;
		while (i < total)
		{
			if(book.getView(i) != null && book.getView(i).handleEdit(this, op, index, copyFrom, count, isCol))
				return;
			i++;
		}
	}

	public int getDefaultColWidth()
	{
		return colInfos.getDefaultSize();
	}

	public int getDefaultRowHeight()
	{
		return rowInfos.getDefaultSize();
	}

	public DrawingContainer getDrawing()
	{
		return getPrimaryDrawing().getContainer();
	}

	public final Drawing getPrimaryDrawing()
	{
		return (Drawing) drawingsA.get();
	}

	/** The sheet's drawing takes a change: an object is about to be added to it. */
	public void beginEdit()
	{
		getPrimaryDrawing().setModified();
	}

	/** Where new drawn objects of the sheet go: the sheet's drawing. */
	public com.selnotia.record.ShapeSpec getShapeSpec()
	{
		return getPrimaryDrawing();
	}

	/**
	 * Ties a new drawing layer of the sheet to it: the layer finds the sheet by its key, and the
	 * objects of the primary layer are numbered and listed by the sheet as they join it.
	 */
	void attachLayer(Drawing layer, boolean primary)
	{
		layer.setSheet(this);
		if (primary && this instanceof SheetImpl)
			layer.setHost(((SheetImpl) this).getDrawingHost());
		if (primary && book != null)
			book.getDrawingGroup(); // the book's drawing group lists the drawings of its sheets
	}

	/**
	 * The drawing the sheet's files are written from: the sheet's own drawing when objects are on
	 * it, else the one a reader or the sheet's controls gave the sheet.
	 */
	@Override
	public com.selnotia.picture.Drawing getDrawingData()
	{
		if (hasDrawing() && getPrimaryDrawing().getObjects().size() > 0)
			return getPrimaryDrawing();
		return super.getDrawingData();
	}

	/** The parent of the sheet's objects (a chart's sheet object among them): the sheet's drawing. */
	public com.selnotia.record.ShapeSpec getDefaultParent()
	{
		return getShapeSpec();
	}

	/** The palette slot the marks of enabled controls are drawn in: the color of text (0). */
	public static int getHighlightColor()
	{
		return 0;
	}

	/** The default font of the sheet (its book's), as the objects on the sheet size their text by. */
	public final DefaultFont defaultFont = new DefaultFont();

	public class DefaultFont
	{
		/** The size in twips. */
		public int getSize()
		{
			return book.getDefaultFont().getSize();
		}
	}

	/** The drawing the sheet's objects are listed and written from: the sheet's own drawing. */
	public ObjectPainter getObjectPainter()
	{
		return getPrimaryDrawing();
	}

	/** The drawing objects read from a file are added to before the sheet takes them (setObjectPainter). */
	public ObjectPainter getCallbackState()
	{
		return getPrimaryDrawing();
	}

	/**
	 * The sheet takes painter as its drawing (a drawing made apart from the sheet replaces the
	 * sheet's own); with notify, the views are told its objects changed.
	 */
	public void setObjectPainter(ObjectPainter painter, ShapeExtent extent, boolean notify)
	{
		if (painter instanceof Drawing && painter != getPrimaryDrawing())
		{
			attachLayer((Drawing) painter, true);
			setDrawing((Drawing) painter, extent);
		}
		if (notify && hasDrawing())
			updateDrawing(getPrimaryDrawing(), false);
	}

	private ChartBuilder chartPictures;

	/** The pictures and charts read for the sheet, waiting to be placed on its drawing. */
	public ChartBuilder getChartBuilder()
	{
		if (chartPictures == null)
			chartPictures = new ChartBuilder(this);
		return chartPictures;
	}

	/** The VML shape layout of the sheet's drawing part as read, written back unchanged; null for none. */
	public String shapeLayout;

	/** The sheet a drawing's key (its sheet, or the host of its sheet's objects) stands for; null for none. */
	public static SheetModel forSheet(Object key)
	{
		if (key instanceof SheetModel)
			return (SheetModel) key;
		if (key instanceof Drawing)
			return ((Drawing) key).getSheet();
		if (key instanceof com.selnotia.drawing.DrawingHost)
			return SheetImpl.fromCallbacks((com.selnotia.drawing.DrawingHost) key);
		return null;
	}

	public static SheetModel lookup(Object key)
	{
		return forSheet(key);
	}

	public final Drawing getSecondaryDrawing()
	{
		return (Drawing) calcEngine.get();
	}

	public boolean hasDrawing()
	{
		return drawingsA.isSet();
	}

	public boolean hasSecondaryDrawing()
	{
		return calcEngine.isSet();
	}

	public void setDrawing(Drawing draw, ShapeExtent shapeExtent)
	{
		drawingsA.set(draw);
	}

	public final void clearDrawings()
	{
		drawingsA.clear();
		calcEngine.clear();
	}

	public final void attachDrawing(Drawing drawing, ShapeExtent shapeExtent, boolean bAppend)
	{
		// The drawing goes into the secondary slot. Picture names are registered only when
		// appending and the drawing has objects.
		calcEngine.set(drawing);
		ObjectCollection strs = drawing.getObjects();
		if(bAppend&&strs!=null)
		for (int i = 0; i < strs.size(); i++)
		{
			Shape obj = strs.get(i);
			if (obj instanceof PictureObj)
			{
				PictureObj picture = (PictureObj) obj;
				String name = picture.getName();
				book.registerShapeName(name, picture);        	
			}
		}
	}

	public String getEntry(int row,int col)
	{
		// The shared textBuffer is overwritten on every call, and the String is taken from it
		// straight away.
		getCellFormulaText(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	/** getEntry
	* get the entry text of the cell named by a reference string
	* @return String
	* @param cellOrRange String
	*/
	public String getEntry(String cellOrRange) throws BookException
	{
		// The reference sets firstRow and firstCol, which are read through owner, and the
		// selection is released afterwards.
		setExternalReference(cellOrRange);
		String ss = owner.getEntry(firstRow,firstCol);
		clearExternalReference();
		return ss;
	}

	public ShapeNode getFirstGRObject()
	{
		// Null and hidden objects are skipped. If no visible object exists, the result is null.
		for (int i = 0; i < cellIndex.size(); i++)
		{        
			Shape obj = getPicture(i);
			if (obj != null && !obj.isHidden())
				return obj.handle.getObject();

		}
		return null;
	}

	ShapeNode getGRObjectAfter(int when)
	{
		// Scanning starts after the given index, so -1 behaves like getFirstGRObject.
		for (int i = when + 1; i < cellIndex.size(); i++)
		{
			Shape obj = getPicture(i);
			if (obj != null && !obj.isHidden())
				return obj.handle.getObject();

		}
		return null;
	}

    public String getFormattedText(int row, int col) throws BookException {
        // The text is built in the shared buffer and copied to a String before the buffer is
        // reused.
        getCellDisplayText(row, col, true, textBuffer);
        return textBuffer.toString();
    }

    public String getFormula(int row, int col) throws BookException {
        return getCellString(row, col, getFormatContext().getOptions(536870912));
    }

    public ShapeNode getGRObject(int index) {
        // An index at or past the object count, or a slot without a picture, gives null.
        if (index < cellIndex.size()) {
            Shape shape = getPicture(index);
            if (shape != null) {
                return shape.handle.getObject();
            }
        }
        return null;
    }

    public ShapeNode getGRObject(String name) {
        for (int idx = 0; idx < cellIndex.size(); idx++) {
            Shape shape = getPicture(idx);
            // name must not be null; the first object with that name wins.
            if (shape != null && name.equals(shape.getName())) {
                return shape.handle.getObject();
            }
        }
        return null;
    }

    public short getHiddenState() {
        return defaultColWidth;
    }

    public int getLastCol() {
        // The bounds are computed into the shared selection field, which keeps the result after
        // the call.
        updateBounds(selection); //makes sure bounds are current.
        return selection.getCol2();
    }

    /**
     * Returns the last column index of the specified row.
     *
     * @param row the specified row
     * @return the last column index in the specified row, or -1 if the row is empty.
     */
    public int getLastColForRow(int row) {
        RowBlock rs = getRow(row);
        return rs != null ? rs.getLastCol() : -1;
    }

    public int getLastRow() {
        updateBounds(selection); //makes sure bounds are current.
        return selection.getRow2();
    }

    public int getLastDataCol() {
        // Unlike getLastCol, this computes the bounds from data only, and also leaves them in
        // selection.
        computeBounds(selection, true);
        return selection.getCol2();
    }

    /**
     * Returns the last column index that has data.
     *
     * @param row the specified row
     * @return the last column index that has data of the specified row, or -1 if the row is empty.
     */
    public int getLastDataColForRow(int row) {
        RowBlock rs = getRow(row);
        return rs != null ? rs.getLastValueCol() : -1;
    }

    public int getLastDataRow() {
        computeBounds(selection, true);
        return selection.getRow2();
    }

    public boolean getLogical(int row, int col) throws BookException {
        return getCellBoolean(row, col, true);
    }

    public String getName() {
        return sheetName;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getNextAvailableSheetName(boolean forceNewCheck, boolean tableNameScope) {
        // Numbering starts at 1 or one past this sheet's index and wraps from 32768 back to 1. The
        // first name not yet taken, as a sheet name or as a scoped name, is returned.
        int id = forceNewCheck ? 1 : sheetIndex + 1;
        String name = "Sheet%1";
        while (true) {
            String tabName = NameFormatter.substitute(name, Integer.toString(id));
            if (tableNameScope ? book.findScopedName(tabName) == null : book.findSheet(tabName) == null) {
                return tabName;
            }
            if (++id > 32768) {
                id = 1;
            }
        }
    }

    public double getNumber(int row, int col) {
        return getCellNumber(row, col, true);
    }

    public int getProtectionFlags() {
        return activeRow;
    }

    public int getRowHeight(int row) {
        return rowInfos.getSize(row);
    }

    public int getRowOutlineLevel(int row) {
        return rowInfos.getOutlineLevel(row);
    }

    public short getRowOutlineType(int row) {
        return rowInfos.getOutlineType(row);
    }

    public String getRowText(int row) {
        return rowBreaks.get(row);
    }

    public int getSheetNumber() {
        return sheetIndex;
    }

    public short getSheetType() {
        return sheetType;
    }

    public void setHiddenStateRaw(short type, Encoder encoder) {
        // Stores the state without the checks and refresh done by setHiddenState; the encoder is
        // not used.
        defaultColWidth = type;
    }

    /**
     * Only states 0, 1 and 2 are accepted. Hiding needs another visible sheet, searched from the
     * last sheet down, and fails with error 56 when none exists. Making a sheet visible is never
     * refused.
     */
    public void setHiddenState(short state) throws BookException {
        if (defaultColWidth != state) {
            if (state != 0) {
                if (state != 1 && state != 2) {
                    throw new BookException((short) 2);
                }
                // at least one other sheet has to stay visible
                int idx = book.getSheetCount();
                SheetModel other;
                do {
                    int current = idx;
                    idx = current - 1;
                    if (current == 0) {
                        throw new BookException((short) 56);
                    }
                    other = book.getSheet(idx);
                } while (other == this || other.getHiddenState() != 0);
            }
            defaultColWidth = state;
            book.updateSheetTabs();
            refreshAll(false, false);
        }
    }

    public String getText(int row, int col) {
        getCellText(row, col, true, textBuffer);
        return textBuffer.toString();
    }

    public String getTopLeftText() {
        return topLeftText;
    }

    public short getType(int row, int col) {
        // Returns 0 for no cell, 1 number, 2 text, 3 logical, 4 error (WorkBook's Type constants), negated for formulas; a
        // formula cell of none of those kinds stays 0. Reading a cell that needs recalculation
        // also sets the book's recalc flag.
        Cell cell = getCell(row, col);
        short result = 0;
        if (cell != null) {
            if (cell.needsRecalc())
                book.setRecalcNeeded(true);

            if (cell.isNumber())
                result = 1;
            else if (cell.isLogical())
                result = 3;
            else if (cell.isText())
                result = 2;
            else if (cell.isError())
                result = 4;

            if (cell.isFormula())
                result = (short) -result;   // negative for formula cells
        }
        return result;
    }

    public boolean isAllowed(int flags) {
        // On an unprotected sheet every action is allowed. On a protected sheet each requested bit
        // must be in the permission flags or in the three always-allowed bits. Example: flags
        // 0x400 with permission flags 17408 (0x4400) is allowed.
        int result = flags;
        if (protectedFlag)
            result &= getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
        return result == flags;
    }

    public boolean isArrayFormula(int row, int col) {
        Cell cell = getCell(row, col);
        return cell == null ? false : cell.isArrayFormula();
    }

    private boolean hasArrayFormulaInRange(int rowMin, int colMin, int rowMax, int colMax) {
        for (int row = rowMin; row <= rowMax; row++) {
            for (int col = colMin; col <= colMax; col++) {
                Cell cell = getCell(row, col);
                if (cell != null && cell.isArrayFormula())
                    return true;
            }
        }
        return false;
    }

    public boolean isChartSheet() {
        return sheetType == 1;
    }

    public boolean isEnableProtection() {
        return isProtected();
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    public boolean isPasswordProtected() {
        // A password is in force only when protection is on and the stored hash is not 0.
        return protectedFlag && defaultOptions != 0;
    }

    public boolean isLotusEvaluation() {
        return gridVisible;
    }

    public void removeGRObject(ShapeNode gr) throws BookException {
        if (isChartSheet() && gr.getType() == 4)
            throwGeneralException();
        getPrimaryDrawing().remove(gr.getShape());
    }

    public void setArrayFormula(int row1, int col1, int row2, int col2, String f) throws BookException {
        try {
            // The lexer is shared by the sheet, so parsing and applying happen back to back.
            // Runtime failures of either step are reported as BookException.
            formulaLexer.parse(f);
            fillRange(row1, col1, row2, col2, formulaLexer, getFormatContext().getOptions(536870912));
        } catch (RuntimeException e) {
            throw new BookException(e);
        }
    }

    public void setColOutlineSummary(boolean flag) {
        colInfos.setSummaryAfter(flag);
        refreshAll(false, true);
    }

    public void setColOutlineLevel(int col1, int col2, int level, boolean collapse) throws BookException {
        suspendLayout(false, true, 0, col1);
        colInfos.setOutlineLevel(col1, col2, level, collapse);
        refreshAll(false, true);
        resumeLayout(false, true, 0, col1);
    }

    public void setColOutlineCollapsed(int col, boolean collapse) throws BookException {
        // The column info is only touched when the collapsed state actually changes.
        if (getColInfo(col).collapsed != collapse)
            colInfos.setCollapsed(col, collapse);
    }

    /**
     * Sets the column text.
     *
     * @param col  the index of the column.
     * @param text text of the column, or null to remove it.
     */
    public void setColText(int col, String text) throws BookException {
        colBreaks.set(col, text);
        // Removing a text lets the list drop its trailing empty entries.
        if (text == null)
            colBreaks.shrink();
        refreshAll(false, false);
    }

    public void setEnableProtection(boolean protection) {
        // This overload declares no checked exception, so a password refusal is wrapped in an
        // UndeclaredThrowableException. Enabling here uses the same permission flags, 17408, as
        // the password overload, and always drops the password hash.
        if (protectedFlag && defaultOptions != 0)
            throw new UndeclaredThrowableException(new ProtectionException(Errors.SHEET_PASSWORD));

        protectedFlag = protection;
        if (protection) {
            activeRow = 17408;
            hasChanges = true;
        }
        defaultOptions = 0;
        book.setCalcFlag(true);
        book.markFlags(131072);
    }

    public void setEnableProtection(boolean isProtected, String password) throws BookException {
        try {
            setProtection(isProtected, password, 17408);
        } catch (RuntimeException e) {
            throw new BookException(e);
        }
    }

    public void setProtection(boolean protection, String password, int protectionFlags) throws ProtectionException, FormulaException {
        short passwordHash = 0;
        if (password != null && password.length() > 0) {
            TextEncoder pr = Encoders.forContext(book.getContext());
            TextChars chars = new TextChars(password);
            byte[] buf = new byte[password.length() * 2]; //aux buffer
            // The password is encoded with the book's text encoder into a buffer of two bytes per
            // char before hashing. A null or empty password leaves the hash 0, which means no
            // password.
            passwordHash = com.selnotia.biff.PasswordHash.hash(buf, pr.encode(buf, chars, 0, chars.length), false);
        }
        // The loop body always runs exactly once and leaves through the break.
        for (; ; ) {
            // a password-protected sheet only changes with the same password
            if (protectedFlag && defaultOptions != 0 && defaultOptions != passwordHash)
                throw new ProtectionException(Errors.SHEET_PASSWORD);

            protectedFlag = protection;
            // Unprotecting leaves the permission flags unchanged; only protecting replaces them.
            if (protection) {
                activeRow = protectionFlags;
                hasChanges = true;
            }

            defaultOptions = protection ? passwordHash : 0;
            book.setCalcFlag(true);
            book.markFlags(131072);
            break;
        }
    }

    public int clearProtectionFlags() {
        // Packs the state into one int: the password hash in the low 16 bits, masked so a negative
        // short does not set the upper bits, and the protected flag in bit 31. Example: hash
        // 0x1234 on a protected sheet gives 0x80001234.
        int prot = defaultOptions & 0xFFFF;
        if (protectedFlag)
            prot |= 0x80000000;
        protectedFlag = false;
        defaultOptions = 0;
        return prot;
    }

    public void setProtectionFlagsFromLong(long prot) {
        defaultOptions = (short) (int) (prot & 0xFFFFL);
        // An int from clearProtectionFlags with bit 31 set is sign-extended when widened to long,
        // so testing every bit from 31 up still finds the flag. Example: 0x80001234 widens to
        // 0xFFFFFFFF80001234, which gives hash 0x1234 and protected.
        protectedFlag = (prot & ~0x7fffffffL) != 0L;
    }

    public void setEntry(int row, int col, String text) throws BookException {
        setFormula3(null, book.getOptions().getParseOptions(), row, col, new ArrayFormula(text));
    }

    public void setEntry(String ref, String text) throws BookException {
        // setExternalReference fills owner, firstRow and firstCol, which may point to another sheet.
        // They are cleared only after the write succeeds.
        setExternalReference(ref);
        owner.setEntry(firstRow, firstCol, text);
        clearExternalReference();
    }

    /** Enters the text (a formula or a value) into the cell, read with the given compile options. */
    public void setFormula(int row, int col, String str, com.selnotia.util.ParseContext options) throws BookException {
        formulaLexer.parse(str);
        setCellFormula(row, col, false, formulaLexer, false, options.parseOptions);
    }

    public void setFormula(int row, int col, String str) throws BookException {
        formulaLexer.parse(str);
        setCellFormula(row, col, false, formulaLexer, false, getFormatContext().getOptions(536870912));
    }

    public void setLogical(int row, int col, boolean logical) throws BookException {
        checkLocked(row, col, row, col, (short) 8);
        if (hasLockedRanges()) {
            CellRefResult val = newValueHolder();
            val.value.setLogical(logical);
            if (applyFormulaToRange(row, col, val, true))
                return;
        }
        getCellWithDefault(row, col, false, true, true).setLogical(logical);
    }

    public void setLotusEvaluation(boolean lotus) {
        // A full recalculation runs only when the mode actually changes.
        if (gridVisible != lotus) {
            gridVisible = lotus;
            transitionEval = lotus;
            book.setCalcFlag(true);
            recalcAll();
        }
    }

    /**
     * Writes without protection or locked-range checks; setNumber is the checked entry point.
     * Listeners hear of the change only while the book is recording.
     */
    public void putNumber(int row, int col, double value) {
        Cell cell = getCellWithDefault(row, col, false, true, true);
        cell.setNumber(value);
        if (book.isRecording())
            cell.format.listener.onCellChanged(getFormatContext(), cell);
    }

    public void setNumber(int row, int col, double d) throws LockedRangeException, BookException {
        checkLocked(row, col, row, col, (short) 8);
        if (hasLockedRanges()) {
            CellRefResult val = newValueHolder();
            val.value.setNumber(d);
            if (applyFormulaToRange(row, col, val, true))
                return;
        }
        putNumber(row, col, d);
    }

    public void setRowOutlineSummary(boolean flag) {
        rowInfos.setSummaryAfter(flag);
        refreshAll(false, true);
    }

    public void setRowOutlineLevel(int row1, int row2, int level, boolean collapse) throws BookException {
        book.suspendUpdates();
        // Suspension is undone in reverse order: layout first, then book updates.
        suspendLayout(true, false, row1, 0);
        rowInfos.setOutlineLevel(row1, row2, level, collapse);
        refreshAll(false, true);
        resumeLayout(true, false, row1, 0);
        book.resumeUpdates();
    }

    public void setRowOutlineCollapsed(int row, boolean collapse) throws BookException {
        if (getRowInfo(row).collapsed != collapse)
            rowInfos.setCollapsed(row, collapse);
    }

    public void setRowText(int row, String text) throws BookException {
        rowBreaks.set(row, text);
        if (text == null)
            rowBreaks.shrink();
        refreshRowFlags(row, true, false);
    }

    // rejects empty or too long names, the characters : \ / ? * [ ] and leading or trailing quotes
    public static void validateSheetName(String name) throws InvalidNameException {
        // A null name passes; only non-null names are checked, for 1 to 31 chars.
        if (name != null && (name.length() < 1 || name.length() > 31 || name.indexOf(58) >= 0 || name.indexOf(92) >= 0
                || name.indexOf(47) >= 0 || name.indexOf(63) >= 0 || name.indexOf(42) >= 0 || name.indexOf(91) >= 0
                || name.indexOf(93) >= 0 || name.startsWith("'") || name.endsWith("'"))) {
            throw new InvalidNameException(InvalidNameException.INVALID_NAME);
        }
    }

    private void checkName(String name) throws DuplicateNameException {
        // Scans every other sheet; sheets without a name are skipped, and the match rule is the
        // one in hasName.
        int idx = book.getSheetCount();
        SheetModel other;
        do {
            int current = idx;
            idx = current - 1;
            if (current <= 0) {
                return;
            }
            other = book.getSheet(idx);
        } while (other == this || other.getName() == null || !other.hasName(name));
        throw new DuplicateNameException(DuplicateNameException.DUPLICATE_NAME);
    }

    private void checkValue(String name) throws InvalidNameException, DuplicateNameException {
        validateSheetName(name);
        checkName(name);
    }

    public void setName(String name) throws BookException {
        // Validation runs first, so a rejected name leaves the sheet unchanged.
        checkValue(name);
        setSheetName(name, true, true);
    }

    public void setCodeName(String name) throws BookException {
        // Registration runs first, so a code name the book refuses is never stored; setCodeNameRaw
        // skips registration.
        book.registerCodeName(name, this);
        codeName = name;
    }

    public void setCodeNameRaw(String name) throws BookException {
        codeName = name;
    }

    public void setSheetType(short type) {
        sheetType = type;
    }

    public void setText(int row, int col, String text) throws BookException {
        checkLocked(row, col, row, col, (short) 8);
        // Text longer than 32767 chars fails with error 25 before anything changes; null passes.
        if (text != null && text.length() > 32767) {
            throw new BookException((short) 25);
        }
        // With locked ranges present, applyFormulaToRange may take over the write, and then this
        // cell is not touched.
        if (hasLockedRanges()) {
            CellRefResult val = newValueHolder();
            val.value.setText(text);
            if (applyFormulaToRange(row, col, val, true))
                return;
        }
        Cell cell = getCellWithDefault(row, col, false, true, true);
        // The old value is cleared before the text is set, so nothing of it remains on the cell.
        cell.clearValue();
        cell.setText(text);
    }

    public void setTopLeftText(String text) {
        topLeftText = text;
        refreshAll(false, false);
    }

    public void setHeadlessSheetViewInfo(HeadlessSheetViewInfo sheetviewinfo) {
        getDefaultView().apply(sheetviewinfo);
        // The calc flag is cleared after the view settings are applied.
        book.setCalcFlag(false);
    }

    public boolean isCellLocked(int row, int col) {
        Cell cell = getCell(row, col);
        CellFormat format;
        if (cell == null) {
            // row format first, column format when the row has none
            format = getRowInfo(row).getFormat();
            if (format == book.getDefaultCellFormat()) {
                format = getColInfo(col).getFormat();
            }
        } else {
            format = cell.getFormat();
        }
        return format.isLocked();
    }

    /**
     * Throws on the first violation found. Bit 1 checks locked cells under sheet protection, bit 2
     * checks that array formulas are covered whole, bit 4 adjusts merged ranges, bits 8, 0x10 and
     * 0x20 call each overlapping range handler's intersect, overlap and within callbacks, and bit
     * 0x4000 is passed to onIntersect as checkAddress.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, short flags) throws ProtectionException, LockedRangeException {
        boolean protectedCells = (flags & 1) != 0 && !isAllowed(268435456);
        boolean verifyArrayFormula = (flags & 2) != 0 && book.checksArrayFormulas();
        boolean checkAddress = (flags & 0x4000) != 0;

        // Locked cells are only looked for when the sheet grants neither of the two permission
        // bits tested above, so an unprotected sheet skips the whole cell walk.
        if (protectedCells | verifyArrayFormula) {
            if (protectedCells && !isAllowed(536870912))
                throw new ProtectionException(ProtectionException.CELL_LOCKED);

            int savLastColBlock = col2;
            int vRow = row1;
            int lastRow = row2;
            // Rows past the last stored row hold no cells; they are checked afterwards from row
            // and column formats only.
            if (lastRow > getLastRowIndex()) {
                lastRow = getLastRowIndex();
            }
            for (; vRow <= lastRow; vRow++) {
                int vCol = col1;
                int lastCol = col2;
                RowBlock colStore = cellStoreFactory.get(vRow);
                if (colStore != null) {
                    // Columns past the row's last stored cell hold no cells, so the cell loop
                    // stops there and vCol ends one past it.
                    if (lastCol > colStore.getLastCol()) {
                        lastCol = colStore.getLastCol();
                    }
                    for (; vCol <= lastCol; vCol++) {
                        Cell cell = colStore.cells[vCol];
                        if (protectedCells) {
                            CellFormat fr;
                            if (cell == null) {
                                fr = getRowInfo(vRow).getFormat();
                                if (fr == book.getDefaultCellFormat())
                                    fr = getColInfo(vCol).getFormat();
                            } else {
                                fr = cell.getFormat();
                            }
                            if (fr.isLocked())
                                throw new ProtectionException(ProtectionException.CELL_LOCKED);
                        }
                        // an array formula may only be changed as a whole
                        if (cell != null && verifyArrayFormula && cell.isArrayFormula()) {
                            CellAnchor anchor = cell.getAnchor();
                            if (anchor.getFirstRow() < row1 || anchor.getLastRow() > row2
                                    || anchor.getFirstCol() < col1 || anchor.getLastCol() > col2) {
                                throw new LockedRangeException(LockedRangeException.ARRAY_PART);
                            }
                        }
                    }
                }
                // columns of the row without a cell
                if (protectedCells && vCol <= col2) {
                    CellFormat format = getRowInfo(vRow).getFormat();
                    if ((format != book.getDefaultCellFormat())) {
                        if (format.isLocked())
                            throw new ProtectionException(ProtectionException.CELL_LOCKED);
                    } else if (vCol <= savLastColBlock) {
                        int blockEnd = savLastColBlock;
                        // Column formats are the same for every row, so columns from vCol to
                        // blockEnd are walked once. Later rows only walk columns before them,
                        // which keeps savLastColBlock at or below its previous value.
                        savLastColBlock = vCol - 1;
                        do {
                            RowNode colInfo = getColInfo(vCol);
                            if (colInfo.getFormat().isLocked())
                                throw new ProtectionException(ProtectionException.CELL_LOCKED);
                            // lastIndex ends a run of columns that share one RowNode, so
                            // each run is tested once rather than column by column.
                            vCol = colInfo.lastIndex + 1;
                        } while (vCol <= blockEnd);
                    }
                }
            }
            // rows after the last stored row
            if (protectedCells) {
                RowNode rowInfo;
                // vRow continues from the first loop and jumps over runs of rows that share one
                // row info.
                for (; vRow <= row2; vRow = rowInfo.lastIndex + 1) {
                    rowInfo = getRowInfo(vRow);
                    if ((rowInfo.getFormat() != book.getDefaultCellFormat())) {
                        if (rowInfo.getFormat().isLocked())
                            throw new ProtectionException(ProtectionException.CELL_LOCKED);
                    } else if (col1 <= savLastColBlock) {
                        RowNode colInfo;
                        for (int vCol = col1; vCol <= savLastColBlock; vCol = colInfo.lastIndex + 1) {
                            colInfo = getColInfo(vCol);
                            if (colInfo.getFormat().isLocked())
                                throw new ProtectionException(ProtectionException.CELL_LOCKED);
                        }
                        savLastColBlock = col1;
                    }
                }
            }
        }
        if ((flags & 4) != 0) {
            MergedRange.Change change = MergedRange.Change.create(this, row1, col1, row2, col2);
            Collections.RecordIterator iter = mergeIndex.query(null, row1, col1, row2, col2);
            for (MergedRange ref = null; iter.hasNext(); ) {
                ref = (MergedRange) iter.next();
                // A merged range lying entirely inside the target range is left alone; only ranges
                // that cross its border get the change applied.
                if (!ref.isWithin(row1, col1, row2, col2))
                    ref.markRemoved(change);
            }
            // Both iterators are closed only after the loop; a handler that throws leaves the
            // iterator open.
            iter.close();
        }
        if ((flags & 0x38) != 0) {
            boolean intersect = (flags & 8) != 0;
            boolean overlap = (flags & 0x10) != 0;
            boolean within = (flags & 0x20) != 0;
            Collections.RecordIterator iter = clipMergeIndex.query(null, row1, col1, row2, col2);
            for (RangeLock lock = null; iter.hasNext(); ) {
                lock = (RangeLock) iter.next();
                if (intersect)
                    lock.onIntersect(row1, col1, row2, col2, checkAddress);
                if (overlap)
                    lock.onOverlap(row1, col1, row2, col2);
                if (within)
                    lock.onWithin(row1, col1, row2, col2);
            }
            iter.close();
        }
    }

    public void checkAllowed(int flags) throws ProtectionException {
        if (!isAllowed(flags))
            throw new ProtectionException(ProtectionException.NOT_ALLOWED);
    }

    public void clear(int row1, int col1, int row2, int col2, boolean deleterow, short options, short cleartype,
            boolean cecin) throws ProtectionException, LockedRangeException, BookException {
        // deleterow, options, cleartype and cecin are passed on as recalc, shift, flags and
        // clearFormats.
        clearCells(row1, col1, row2, col2, deleterow, options, cleartype, cecin, true, false, false);
    }

    public void beginRangeEdit(int row1, int col1, int row2, int col2, boolean recalc, short shift, short flags,
            boolean clearFormats) throws ProtectionException, LockedRangeException {
        beginRangeBatch(row1, col1, row2, col2, recalc, shift, flags, clearFormats, true, false, false);
    }

    private void beginRangeBatch(int row1, int col1, int row2, int col2, boolean recalc, short shift, short flags,
            boolean clearFormats, boolean updateDownStream, boolean clipboardMode, boolean allRanges)
            throws ProtectionException, LockedRangeException {
        batch = new RowWalker(row1, col1, row2, col2, recalc, shift, flags, clearFormats, updateDownStream, clipboardMode, allRanges);
    }

    public void endRangeBatch() {
        // Safe to call twice; a second call finds no batch.
        if (batch != null) {
            batch.release();
            batch = null;
        }
    }

    public void clearCells(int row1, int col1, int row2, int col2, boolean recalc, short shift, short flags,
            boolean clearFormats, boolean updateDownStream, boolean clipboardMode, boolean allRanges)
            throws ProtectionException, LockedRangeException {
        beginRangeBatch(row1, col1, row2, col2, recalc, shift, flags, clearFormats, updateDownStream, clipboardMode, allRanges);
        commitRangeBatch();
    }

    public void commitRangeBatch() {
        // beginRangeBatch must have run first, since batch is null otherwise. The batch is
        // released afterwards even though run() may have changed cells.
        batch.apply();
        endRangeBatch();
    }

    private void notifyCalcEvent(Workbook srcBook, int srcType, int srcSheetIndex, int srcSheetType, int srcVersion,
            int srcRow, int srcCol, Workbook dstBook, int dstType, int dstSheetIndex, int dstSheetType, int dstVersion,
            int dstRow, int dstCol, int changed, boolean notify) {
        if (book.getChangeListener() != null && notify) {
            book.getChangeListener().rangeMoved(srcBook, srcType, srcSheetIndex, srcSheetType, srcVersion, srcRow, srcCol,
                    dstBook, dstType, dstSheetIndex, dstSheetType, dstVersion, dstRow, dstCol, changed);
        }
    }

    public void beginPaste(RangeArea2 src, Sheet srcSheet, RangeArea2 dst, Sheet dstSheet, short how, boolean hRange,
            short shiftType, boolean linked, boolean paste, boolean clipboardMode)
            throws ProtectionException, LockedRangeException, CalcException {
        pasteOperation = new PasteOperation(src, srcSheet, dst, dstSheet, how, hRange, shiftType, linked, paste, clipboardMode);
    }

    public void endCopyOperation() {
        if (pasteOperation != null) {
            pasteOperation.releaseLayers();
            pasteOperation = null;
        }
    }

    public void copyRange(RangeArea2 src, Sheet srcSheet, RangeArea2 dst, Sheet dstSheet, short how, boolean hRange,
            short type, boolean linked) throws BookException {
        // Same as pasteRange with paste set to false.
        pasteRange(src, srcSheet, dst, dstSheet, how, hRange, type, linked, false);
    }

    public void pasteRange(RangeArea2 src, Sheet srcSheet, RangeArea2 dst, Sheet dstSheet, short how, boolean hRange,
            short shiftType, boolean linked, boolean paste)
            throws ProtectionException, LockedRangeException, FormulaException, CalcException {
        beginPaste(src, srcSheet, dst, dstSheet, how, hRange, shiftType, linked, paste, false);
        commitChanges();
    }

    public void pasteRangeNow(RangeArea2 src, Sheet srcSheet, RangeArea2 dst, Sheet dstSheet, short how, boolean hRange,
            short shiftType, boolean linked, boolean paste, boolean clipboardMode) throws BookException {
        beginPaste(src, srcSheet, dst, dstSheet, how, hRange, shiftType, linked, paste, clipboardMode);
        commitChanges();
    }

    public void commitChanges() throws ProtectionException, LockedRangeException, FormulaException, CalcException {
        // beginPaste must have run first; the operation is released once it has executed.
        pasteOperation.pasteRange();
        endCopyOperation();
    }

    public RowNode getColInfo(int idx) {
        return colInfos.get(idx);
    }

    public RowNode getRowInfo(int row) {
        return rowInfos.get(row);
    }

    /** The cells of row r, or null when the sheet holds none there (as getRow). */
    public RowBlock findRow(int r) {
        return getRow(r);
    }

    /** Lays out and paints all the rows of the sheet again. */
    public void refresh(boolean extended, boolean expand) {
        setRangeFlags(0, Math.max(getRowCount() - 1, 0), extended, expand);
    }

    /** Lays out and paints rows first to last again. */
    public void refreshRows(int first, int last, boolean extended, boolean expand) {
        setRangeFlags(first, last, extended, expand);
    }

    public CellFormat getTmpFormat(Cell cell, int row, int col, int mask) {
        // A cell's own format takes priority; the computed format is used only for empty
        // positions.
        return cell == null ? getTmpFormat(row, col, mask) : cell.format;
    }

    @Override
    public void clear() {
        clearContent(false);
    }

    @Override
    protected CopyResult instantiate(CopyContext context) {
        return new SheetModel(this, context);
    }

	public int compareCells(int first, int second)
	{
	    int cmp = 0;
	    // with more than one sort key the comparison runs in three passes
	    byte levels = (byte)((sortKeyCount <= 1) ?1 :3);
	passes:
	    for(int lv = 0; lv < levels; lv++) {
			for(int i = 0; i < sortKeyCount; i++) {
			// Each key is a signed 1-based offset into dataRange, and its sign gives the
			// direction. For example, with sortRows set, col1 = 3 and key -2, column 4 is compared in
			// descending order.
			int key = sortKeys[i];
			if(key < 0)
			    key = -key;
			int keyLine;
			Cell cell;
			Cell otherCell;
			// With sortRows set, first and second are rows and the keys pick columns. Otherwise they are
			// columns and the keys pick rows.
			if(sortRows) {
			    keyLine = dataRange.getCol1() + key - 1;
			    cell = getCell(first, keyLine);
			    otherCell = getCell(second, keyLine);
			} else {
			    keyLine = dataRange.getRow1() + key - 1;
			    cell = getCell(keyLine, first);
			    otherCell = getCell(keyLine, second);
			}
			if(cell != null && !cell.isEmpty()) {
				// Empty cells return before the sign flip below, so they sort after non-empty ones
				// even for descending keys.
				if(otherCell == null || otherCell.isEmpty())
				    return -1;
				cmp = (levels <= 1) ? cell.compareTo(this.book.getOptions(), 
				                                otherCell, true, true) : cell.compareAtLevel(lv, this.book.getOptions(), 
				otherCell, true, true);
			} else {
				if(otherCell != null && !otherCell.isEmpty())
				    return 1;
				cmp = 0;
			}
	
			if(cmp != 0) {
			    // a negative key sorts in reverse order
			    if(sortKeys[i] < 0)
			        cmp = -cmp;
			    break passes;
			}
			}
	    }
	
	    // Ties fall back to the original index order, which keeps equal entries in their current
	    // sequence.
	    if(cmp != 0)
	        return cmp;
	    else
	        return first - second;
	}

	void copyAllExcept(Drawing except, CloneSource ctx)
	{
	    SheetModel thisSheet = except.getSheet();
	    if(thisSheet != this)
	        ctx.mapSheet(this, thisSheet);
	    int i = drawings.size();
		// Objects are walked from last to first, skipping the excluded one, and each copy is
		// wrapped in its own begin/end pair.
		while(--i >= 0) {
			Drawing subObj = drawings.get(i);
			if(subObj == except)
				continue;
			ctx.beginCopy();
			subObj.copy(except, ctx);
			ctx.endCopy();
	    }

	}

	@Override
	protected void copyFields(Copyable from, CopyContext ctx, CopyPolicy policy)
	{
	    SheetModel src = (SheetModel)from;
	    CloneSource cloneSource = ctx instanceof CloneSource? (CloneSource)ctx : new CloneSource(ctx);
	    // The sheet mapping is registered before any field is copied, so nested copies can resolve
	    // references from the source sheet to this one.
	    cloneSource.mapSheet(this, src);
	    boolean embeddedSrc = !cloneSource.isPartial();
	    boolean fullSrc = cloneSource.isFull();
	    // No target means a full clone. Sheet-level settings, layout and rows are copied only in
	    // that case, while the DEFAULT target additionally gets drawings, calc engine and indexes.
	    boolean clonedThis = ctx.getTarget() == null;
	    boolean isFullDef = clonedThis || ctx.getTarget() == Targets.DEFAULT;
	    CopyPolicy.Merger bookIntf = policy.forBook();
	    if(clonedThis)
	        bookIntf.copyInto(src.book, this.book, ctx);
	    CopyPolicy.Merger layoutIntf = policy.forLayout();
	    if(clonedThis) {
	        defaultRowHeight = layoutIntf.copyInt(src.defaultRowHeight, defaultRowHeight, ctx);
	        dataVersion = layoutIntf.copyInt(src.dataVersion, dataVersion, ctx);
	        lastFormula = (CellRefResult)layoutIntf.copyObject(src.lastFormula, lastFormula, ctx);
	    }
	    sheetIndex = policy.forContext(ctx).copyInt(src.sheetIndex, sheetIndex, ctx);
	    CopyPolicy.Merger styleIntf = policy.forSettings();
	    if(clonedThis) {
	        gridVisible = styleIntf.copyBoolean(src.gridVisible, gridVisible, ctx);
	        protectedFlag = styleIntf.copyBoolean(src.protectedFlag, protectedFlag, ctx);
	        activeRow = styleIntf.copyInt(src.activeRow, activeRow, ctx);
	        hasChanges = styleIntf.copyBoolean(src.hasChanges, hasChanges, ctx);
	        defaultOptions = styleIntf.copyShort(src.defaultOptions, defaultOptions, ctx);
	        maxLevel = styleIntf.copyInt(src.maxLevel, maxLevel, ctx);
	        defaultColWidth = styleIntf.copyShort(src.defaultColWidth, defaultColWidth, ctx);
	        sheetType = styleIntf.copyShort(src.sheetType, sheetType, ctx);
	        topLeftText = (String)styleIntf.copyObject(src.topLeftText, topLeftText, ctx);
	        rowBreaks = (RowTextList)styleIntf.copyObject(src.rowBreaks, rowBreaks, ctx);
	        colBreaks = (RowTextList)styleIntf.copyObject(src.colBreaks, colBreaks, ctx);
	        sheetName = (String)styleIntf.copyObject(src.sheetName, sheetName, ctx);
	        codeName = (String)styleIntf.copyObject(src.codeName, codeName, ctx);
	        if(embeddedSrc) {
	            rowInfos = (HeaderInfoList)styleIntf.copyObject(src.rowInfos, rowInfos, ctx);
	            colInfos = (HeaderInfoList)styleIntf.copyObject(src.colInfos, colInfos, ctx);
	            primaryIndex = rowInfos;
	            secondaryIndex = colInfos;
	        }
	        if(fullSrc && policy.includesRows()) {
	            int limit = src.getRowCount();
	            // The destination is sized to the source row count first, and rows past that count
	            // are skipped in the loops below.
	            cellStoreFactory.resize(limit, true);
	            RowBlock.Table srcRows = src.cellStoreFactory;
	            RowBlock.Table dstRows = cellStoreFactory;
	            // Overwrite copies every source row in the ranges and clears destination rows that
	            // are absent in the source. The other branch only fills destination rows that are
	            // still missing.
	            if(cloneSource.isOverwrite()) {
	                SheetCalc copyRanges = cloneSource.getRanges();
	                for(int i = 0; i < copyRanges.size(); ++i) {
	                    RangeArea2 range = copyRanges.get(i);
	                    for(int row = range.getRow1(); row <= range.getRow2() && row < limit; ++row) {
	                        RowBlock srcRow = srcRows.get(row);
	                        if(srcRow != null)
	                            ensureRow(row).copy(srcRow, ctx);
	                        else
	                            dstRows.set(row, null);
	                    }
	                }
	            } else {
	                SheetCalc copyRanges = cloneSource.getRanges();
	                for(int m = 0; m < copyRanges.size(); ++m) {
	                    RangeArea2 range = copyRanges.get(m);
	                    for(int row = range.getRow1(); row <= range.getRow2() && row < limit; ++row) {
	                        RowBlock srcRow = srcRows.get(row);
	                        if(srcRow != null && dstRows.get(row) == null)
	                            ensureRow(row).copy(srcRow, ctx);
	                    }
	                }
	            }
	        } else if(embeddedSrc)
				styleIntf.copyInto(src.cellStoreFactory, cellStoreFactory, ctx);
	        maxSeq = styleIntf.copyInt(src.maxSeq, maxSeq, ctx);
	    }
	    styleIntf.copyInto(src.itemRegistry, itemRegistry, ctx);
	    styleIntf.copyInto(src.eventSink, eventSink, ctx);
	    if(isFullDef) {
			styleIntf.copyHolder(src.drawingsA, drawingsA, ctx);
	        styleIntf.copyHolder(src.calcEngine, calcEngine, ctx);
	    }
	    if(clonedThis) {
			styleIntf.copyInto(src.pivotRanges, pivotRanges, ctx);
			headerFooter = (HeaderFooter)styleIntf.copyObject(src.headerFooter, headerFooter, ctx);
			styleIntf.copyHolder(src.charts, charts, ctx);
			autoFilter = styleIntf.copyBoolean(src.autoFilter, autoFilter, ctx);
		}
	    styleIntf.copyInto(src.hyperlinks, hyperlinks, ctx);
	    // a link copied is this sheet's own, on its cells: the list takes the source's objects, so
	    // a change to the link of either sheet changed the other's
	    for(int i = 0; i < hyperlinks.size(); i++) {
	        Hyperlink h = getHyperlinkAt(i);
	        if(h.getOwner() != this) {
	            MergedRange r = h.getRange();
	            Hyperlink own = new Hyperlink(this, r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), h.getType(), h.getAddress(), h.getTextMark());
	            own.setToolTip(h.getToolTip());
	            own.setDisplayText(h.getDisplayText());
	            hyperlinks.set(i, own);
	        }
	    }
	    // the conditional formats and validations are the copy's own, their formulas copied as the
	    // cells' are (RowBlock.copy: a reference to the source sheet points at the copy)
	    // (in place of this sheet's own, as a sheet copied over another or refreshed takes them)
	    com.selnotia.biff.CopyContext refs = new com.selnotia.biff.CopyContext(src.book, src, book, this, com.selnotia.biff.CopyContext.SHEET_COPY);
	    while(getRangeGroupCount() > 0)
	        removeRangeGroup(getRangeGroup(0));
	    setValidation(null, new RangeArea2[] {new CellRect(0, 0, 1073741823, 32767)});
	    for(int i = 0; i < src.getRangeGroupCount(); i++) {
	        RangeGroup g = src.getRangeGroup(i), own = new RangeGroup(this);
	        for(int j = 0; j < g.getEntryCount(); j++)
	            own.addFormat(g.getEntry(j).copyFor(this, refs));
	        for(int j = 0; j < g.getRangeCount(); j++)
	            own.includeRange(g.getRangeAt(j), true);
	        own.priority = g.priority;
	        rangeGroups.add((Object) own);
	    }
	    for(int i = 0; i < src.getValidationCount(); i++) {
	        com.selnotia.biff.ValidationRecord v = src.getValidation(i), own = new com.selnotia.biff.ValidationRecord(book);
	        own.setFlags(v.getFlags());
	        own.setPromptTitle(v.getPromptTitle());
	        own.setPromptText(v.getPromptText());
	        own.setErrorTitle(v.getErrorTitle());
	        own.setErrorText(v.getErrorText());
	        own.formula1 = v.formula1 == null ? null : v.formula1.withState(refs);
	        own.formula2 = v.formula2 == null ? null : v.formula2.withState(refs);
	        for(int j = 0; j < v.getRangeCount(); j++)
	            own.addRange(v.getRange(j));
	        addValidation(own);
	    }
	    styleIntf.copyInto(src.drawings, drawings, ctx);
	    // Base-class fields are copied after the sheet fields and before the extras and range
	    // indexes.
	    super.copyFields(from, ctx, policy);
	    CopyPolicy.Merger hidIntf = policy.forExtras();
	    if(clonedThis)
	        linkFormatWriter = (RangeFormatWriter)hidIntf.copyObject(src.linkFormatWriter, linkFormatWriter, ctx);
		if(isFullDef) {
		hidIntf.copyInto(src.cellIndex, cellIndex, ctx);
		hidIntf.copyInto(src.mergeIndex, mergeIndex, ctx);
		hidIntf.copyInto(src.clipMergeIndex, clipMergeIndex, ctx);
	    }
	    bindStore();
	}

	public void readGridValues(int row, int col, int endRow, int endCol, ValueGrid toFill)
	{
	    // Bounds are inclusive, so rows 2 through 4 give nRows = 3. Missing rows and cells are
	    // written as empty.
	    int nRows = endRow - row + 1;
	    int nCols = endCol - col + 1;
	    toFill.resize(nRows, nCols);
	    for(int r = 0; r < nRows; r++) {
			RowBlock rowStore = getRow(row + r);
			GridValue d[] = toFill.getRow(r);
			for(int c = 0; c < nCols; c++) {
			    Cell cell = rowStore == null ?null :rowStore.getCell(col + c);
			    if(cell != null)
			        d[c].setCell(cell);
			    else
			        d[c].setEmpty();
			}
	
	    }
	}

	public CellRefResult parseFormula(String text, int row, int col, int flags, CellRefResult referenceResult, ParseOptions parseOptions) throws BookException
	{
	    return parseFormulaSafe(new ArrayFormula(text), row, col, flags, referenceResult, parseOptions);
	}

	public CellRefResult parseFormulaSafe(ArrayFormula arrayFormula, int row, int col, int flags, CellRefResult referenceResult, ParseOptions parseOptions) throws BookException
	{
	    try
	    {
	        return parseFormulaCore(arrayFormula, row, col, flags, referenceResult, parseOptions);
	    }
	    catch(RuntimeException ex)
	    {
	        throw new BookException(ex);
	    }
	}

	public CellRefResult parseFormulaCore(ArrayFormula arrayFormula, int row, int col, int flags, CellRefResult result, ParseOptions parseOptions) throws XmlFormatException
	{
	    Lexer lexer = getFormatContext().getLexer(arrayFormula);
	    if(result == null)
	        result = new CellRefResult();
	    else
	        result.clear();
	    Workbook book = this.book;
	    // The low five bits all count as array requests, so flags 8 (arrayAsFunc) and 0x10
	    // (autoArray) also make isArray true.
	    boolean isArray = (flags & 0x1f) != 0;
	    boolean numberMode = (flags & 0x80000000) != 0;
	    boolean arrayAsFunc = (flags & 8) != 0;
	    boolean autoArray = (flags & 0x10) != 0;
	    boolean parsingArray = (flags & 0x10000000) != 0;
	    // True only when bit 30 is set and bit 28 is clear. For example, 0x40000000 passes, while
	    // 0x50000000 and 0x10000000 do not.
	    boolean optimizeForSave = (flags & 0x50000000) == 1073741824;
	    boolean tryPlugin = (flags & 0x20000000) != 0;
	    // With numberMode set, only text starting with '=' (code 61) is compiled. Without
	    // numberMode, any text is compiled.
	    if(optimizeForSave && !parsingArray && (lexer.startsWith((short)61) || !numberMode))
	        result.setFormula(this.book.getCalcEngine().compile(lexer, book, this, row, col, flags, 
	            result.refInfo, parseOptions));
	
	    else {
			// The text is first tried wrapped in braces. If that compile throws or yields nothing,
			// the lexer is reset to the unwrapped text so the later steps see the original input.
			if(isArray && autoArray) {
			    try {
			        ArrayFormula arrayFormula2 = new ArrayFormula();
			        arrayFormula2.append('{');
			        arrayFormula2.appendText(arrayFormula);
			        arrayFormula2.append('}');
			        lexer.reset(arrayFormula2);
			        result.setFormula(this.book.getCalcEngine().compile(lexer, book, this, row, col, flags, 
			            result.refInfo, parseOptions));
			    }
			    catch(RuntimeException ex)
			    {
			        result.setFormula((CellAnchor)null);
			    }
			    if(result.formula == null)
			        lexer.reset(arrayFormula);
			}
			if(result.formula == null) {
			    // An array request that still has no formula fails here, unless bit 3 allows it to
			    // fall through as plain tokens.
			    if(isArray && !arrayAsFunc) {
			        book.parser.release(lexer);
			        throw new XmlFormatException(XmlFormatException.INVALID_FORMULA);
			    }
			    result.quoted = lexer.startsWith((short)39);
			    // Inputs longer than 32767 characters are refused before any token parsing.
			    if(lexer.length() > 32767) {
			        book.parser.release(lexer);
			        throw new XmlFormatException(Messages.FORMULA_TOO_LONG);
			    }
			    // Quoted text (leading apostrophe, code 39), an array parse, or text the parser
			    // rejects is stored as raw tokens. refInfo[0] is then set to -1, and multiLine
			    // records whether a newline (code 10) appears.
			    if(result.quoted || parsingArray || !result.tokens.tryParse(book.parser, lexer, 
			        result.refInfo)) {
			        result.tokens.load(lexer);
			        result.marks = TextBuffer.scanMarks(arrayFormula);
			        lexer.rewind();
			        result.multiLine = lexer.indexOf((short)10) >= 0;
			        result.refInfo[0] = -1;
			    }
			}
			if(tryPlugin && result.formula == null && !result.tokens.isEmpty())
			    result.setFormula(this.book.getCalcEngine().compileTokens(result.tokens));
	
	    }
	    book.parser.release(lexer);
	    return result;
	}

	boolean hasLockedRanges()
	{
	    return clipMergeIndex.size() != 0;
	}

	boolean applyFormulaToRange(int row, int col, CellRefResult result, boolean arrayPart) throws CalcException, SheetException, BookException
	{
	    // The first overlapping range that accepts the formula wins. The iterator is closed on
	    // both exits.
	    Collections.RecordIterator iter = clipMergeIndex.query(null, row, col, row, col);
	    for(; iter.hasNext();)
	    {
	        RangeLock range = (RangeLock)iter.next();
	        if(range.applyFormula(row, col, result, arrayPart))
	        {
	            iter.close();
	            return true;
	        }
	    }

	    iter.close();
	    return false;
	}

	public int setFormula3(ValueSink messageSink, ParseOptions options, int row, int col, ArrayFormula str) throws CalcException, SheetException, ValidationException, BookException
	{
	    checkLocked(row, col, row, col, (short)8);
	    int flags = 0;
	    Workbook book = this.book;
	    boolean wasNumberFormat = getCellStyleIndex(row, col) == 8;
	    // Bits 31 and 30 are always set here, so with bit 28 clear parseFormulaCore compiles only
	    // text starting with '='. A style index of 8 adds bit 28 (0x10000000), which skips both
	    // the compile path and tryParse and loads the input as raw tokens.
	    CellRefResult parsed = lastFormula = parseFormulaCore(str, row, col, 0xc0003000 | (wasNumberFormat ? 268435456 : 0), lastFormula, options);
	    if(applyFormulaToRange(row, col, parsed, false))
	    {
	        return 0;
	    }
	    if(flags == 0)
	    {
	        ValidationRule rule = ValidationRule.of(this, row, col);
	        // A plain value of a cell without a validation rule is set at once; one with a rule goes
	        // through the edit below, which checks the value against the rule (a text of several lines, which wraps, too).
	        if(parsed.isPlainValue() && !parsed.needsWrap() && rule.formula == null)
	        {
	            if(rule.formula != null)
	            {
	                if(rule.message != null && rule.message.length() != 0)
	                    throw new ValidationException(ValidationException.HAS_MESSAGE);
	                throw new ValidationException(ValidationException.NO_MESSAGE);
	            }
	            int result = flags | setParsedValue(row, col, parsed);
	            cellStoreFactory.get(row).cells[col].setMarks((ParagraphMarks)null);
	            return result;
	        }
	        boolean editCell = true;
	        Cell cell;
	    edit:
	        while(true)
	        {
	            int newFlags = flags | 0x40;
	            // what a refused entry puts back: a copy of the cell as it was (an edit changes or releases it)
	            Cell before = getCell(row, col);
	            Cell kept = before != null ? keepCopy(before, row, col) : null;
	            cell = getCellWithDefault(row, col, true, true, true);
	            Cell oldCell = activeCell;
	            activeCell = null;
	            if(oldCell == null)
	                oldCell = kept;
	            NumberFormat oldFormat = cell.format.numberFormat;
	            parsed.applyTo(cell);
	            keepQuotePrefix(cell, parsed);
	            if(parsed.needsWrap())
	            {
	                CellFormat style = cell.format.clone(this.book.getStyleContext());
	                style.wrapText = true;
	                cell.format = book.registerStyle(style);
	                newFlags |= 0x20;
	            }
	            else
	            {
	                short format = parsed.getFormatIndex();
	                if(format >= 0)
	                {
	                    NumberFormat cellFormat = book.getNumberFormat(format);
	                    // The new number format is applied only when its type differs from the
	                    // current one and the current type is not 1.
	                    if((cellFormat != oldFormat) && (cellFormat.getType() != oldFormat
	                        .getType()) && (oldFormat.getType() != 1))
	                    {
	                        setRangeFormat(new CellRect(row, col, row, col), cellFormat);
	                        newFlags |= 0x20;
	                    }
	                }
	            }
	            flags = newFlags | cell.setValue(parsed.getValue());
	
	            if(!editCell || rule.formula == null)
	                break;
	            // the cell has a validation rule: check the new value against it
	            ArrayFormula message = new ArrayFormula(rule.message);
	            FormulaEvaluator evaluator = book.getCalcEngine().createEvaluator(rule.formula, this,
	                                                                                   row, col, true);
	            boolean passed = false;
	            // A text result from the rule becomes the message passed to listeners. Any other
	            // result is read as pass or fail.
	            if(evaluator.isText())
	                evaluator.writeResult(message);
	            else
	                passed = evaluator.isTrue();
	            if(passed)
	                break;
	            // rejected: put the previous cell back and let the listeners decide
	            RowBlock storeRow = getRow(row);
	            storeRow.removeCell(col);
	            storeRow.setCell(col, oldCell);
	            TextBuffer textBefore = new TextBuffer(str, TextBuffer.scanMarks(str));

	            short action = book.fireValidationEvent(this, row, col, (short)1, str, message);
	            // The input is reparsed only when sameAs reports a difference from the buffer
	            // built before the event. The reparse drops bit 30, so the compile path is not
	            // taken.
	            if(!textBefore.sameAs(str))
	            {
	                str = textBefore;
	                parsed = lastFormula = parseFormulaCore(textBefore, row, col, 0x80000000 | (wasNumberFormat ? 268435456 : 0), lastFormula, options);
	            }
				// Action 0 rejects the value, and 1 also fills a default message for messageSink before
				// rejecting. Action 2 retries with the rule skipped, 3 retries with the rule, and
				// any other value leaves the loop and keeps the value.
				switch(action) {
					case 0:
						break;
					case 1:
						if(message.length() == 0)
							message.appendText(MessageFormatter.forLocale(this.getBook().getOptions(), 
							               options.locale).format(1073741857, rule.getFormulaText(book, row, col, 
							book.getOptions().getParseOptions())));
						if(messageSink != null)
							messageSink.accept(message.toString());
						break;
					case 2:
						editCell = false;
						continue;
					case 3:
						continue;
					default:
						break edit;
				}
				if(rule.message != null && rule.message.length() != 0)
					throw new ValidationException(ValidationException.HAS_MESSAGE);
				throw new ValidationException();
			}
			// Auto-format runs only after the value has passed validation, and it adds 0x20 to the
			// returned flags.
			if(book.isAutoFormat())
			{
			    cell.format.numberFormat.applyTo(book.parser, cell);
			    flags |= 0x20;
			}
			return flags;
	    }
	
	    return flags;
	}

	public void writeRangeText(ValueSink out, int row, int col, int endRow, int endCol, ArrayFormula str) throws BookException
	{
	    Lexer lexer = getFormatContext().getLexer(str);
	    // Only text starting with '=' fills the range. Any other text leaves the range unchanged.
	    if(lexer.startsWith((short)61))
	        fillRange(row, col, endRow, endCol, lexer, book.getOptions().getParseOptions());
	    getFormatContext().releaseLexer(lexer);
	}

	public void updateBounds(CellRect outter)
	{
	    computeBounds(outter, false);
	}

	private void computeBounds(CellRect outter, boolean nonEmptyValues)
	{
	    // start from an empty rectangle and widen it to everything in use
	    outter.set(1073741824, 
	        32768, -1, -1);
	
	    Collections.RecordIterator iter = mergeIndex.iterate();
	    for(; iter.hasNext();)
	    {
	        MergedRange range = (MergedRange)iter.next();
	        // Inactive merged ranges do not widen the bounds.
	        if(!range.isActive())
	            ;
	        else
	            outter.union(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
	    }

	    iter.close();
	    int limit = getLastRowIndex();
	    if(limit >= 0)
	    {
	        // getUsedRowCount is the first row that holds a block: the rows before it are empty
	        for(int row = getUsedRowCount(); row <= limit; ++row)
	        {
	            RowBlock storeRow = cellStoreFactory.get(row);
	            if(storeRow != null)
	            {
	                int col1;
	                int col2;
	                if(!nonEmptyValues)
	                {
	                    // col1 holds the last used column and col2 the first, matching the
	                    // comparisons below.
	                    col1 = storeRow.getLastCol();
	                    if(col1 == -1)
	                        continue;
	                    col2 = storeRow.getFirstCol();
	                }
	                else
	                {
	                    col1 = storeRow.getLastValueCol();
	                    if(col1 == -1)
	                        continue;
	                    col2 = storeRow.getFirstValueCol();
	                }
	                if(col2 < outter.getCol1())
	                    outter.setCol1(col2);
	                if(col1 > outter.getCol2())
	                    outter.setCol2(col1);
	                if(row < outter.getRow1())
	                    outter.setRow1(row);
	                if(row > outter.getRow2())
	                    outter.setRow2(row);
	            }
	        }

	    }
	    // If nothing was found, col1 is still above col2, and the result is reported as all -1.
	    if(outter.getCol1() > outter.getCol2())
	        outter.set(-1, -1, -1, -1);
	}

	public Cell getCell(int row, int col)
	{
	    // Rows or columns past the stored size return null instead of failing.
	    if(row < cellStoreFactory.size())
	    {
	        RowBlock storeRow = cellStoreFactory.get(row);
	        if(storeRow != null && col < storeRow.size())
	            return storeRow.cells[col];
	    }
	    return null;
	}

	public void getCellFormulaText(int row, int col, boolean withArray, ArrayFormula buffer)
	{
	    boolean oldRFMode = gridVisible;
	    gridVisible = false;
	    Cell cell = getCell(row, col);
	    buffer.clear();
	    if(cell != null)
	    {
	        CellFormat style = cell.format;
	        // A cell whose formula is hidden (its protection's hidden) on a protected sheet leaves the buffer empty.
	        if((!style.hidden) || !isProtected())
	            if(cell.isFormula())
	            {
	                buffer.append('=');
	                buffer.appendText(evaluateCell(cell, row, col, book.getOptions().getParseOptions()));
	                if(withArray && cell.isArrayFormula())
	                {
	                    buffer.insert('{', 0);
	                    buffer.append('}');
	                }
	            }
	            else if(cell.isText())
	            {
	                if(style.hasQuotePrefix())
	                    buffer.append('\'');
	                buffer.appendText(cell.text);
	            }
	            else
	            {
	                if(cell.isNumber())
	                {
	                    NumberFormat cellFormat = style.numberFormat;
	                    if(cellFormat.isDate())
	                    {
	                        TextBuffer textBuffer = new TextBuffer();
	                        textBuffer.reset();
	                        // The date part uses format 14. The time part follows after a space
	                        // when the format has a time or the value has a time fraction.
	                        if(DateUtil.hasDate(cell.number))
	                        {
	                            book.getNumberFormat(14).format(getFormatContext(), cell, textBuffer);
	                            buffer.appendText(textBuffer);
	                        }
	                        if(cellFormat.hasTime() || DateUtil.hasTime(cell.number))
	                        {
	                            book.getNumberFormat(book.getOptions().getDateFormats().getDateTimeFormat(true)).format(getFormatContext(), cell, textBuffer);
	                            if(buffer.length() != 0)
	                                buffer.append(' ');
	                            buffer.appendText(textBuffer);
	                        }
	                    }
	                    else if(cellFormat.getType() == 5)
					{
	                        // Percent formats show the value times 100, so 0.25 becomes "25%".
	                        getFormatContext().formatNumber(cell.number * 100.0, buffer, getFormatContext().getSymbols().numberFormat);
	                        buffer.append('%');
	                    }
	                }
	                // If nothing above produced text, for example a date-formatted number with
	                // neither a date nor a time part, the plain value is written.
	                if(buffer.length() == 0)
	                    cell.writeValue(buffer, getFormatContext());
	            }
	    }
	    // gridVisible is set back to the value it had on entry.
	    gridVisible = oldRFMode;
	}

	public ChartCollection getCharts()
	{
	    return (ChartCollection)charts.getValue();
	}

	public boolean hasCharts()
	{
	    return charts.hasValue();
	}

	public int countDifferences(Drawing other)
	{
	    DrawingDiff compiler = new DrawingDiff(3, this, other, other, false, book.getFilterState());
	    return compiler.count;
	}

	public void getCellDisplayText(int row, int col, boolean forceEval, TextBuffer out)
	{
	    out.clear();
	    Cell cell = getCell(row, col);
	    if(cell != null)
	    {
	        // Forcing evaluation recalculates the whole book, but only for formula cells.
	        if(forceEval && cell.isFormula())
	            book.recalc(true);
	        cell.formatValue(out, getFormatContext());
	    }
	}

	public String getCellString(int row, int col, ParseOptions options)
	{
	    Cell cell = getCell(row, col);
	    // Cells that are missing or not formulas give an empty string.
	    if(cell != null && (cell.isFormula()))
	    {
	        return evaluateCell(cell, row, col, options).toString();
	    }
	    else
	    {
	        return "";
	    }
	}

	public int getHeaderHeight()
	{
	    return rowInfos.getSize();
	}

	public int getHeaderWidth()
	{
	    return colInfos.getSize();
	}

	public String getHyperlinkText(int row, int col) throws BookException
	{
	    Cell cell = getCell(row, col);
	    CellAnchor anchor;
	    // Formula hyperlinks are evaluated. Otherwise the cell must carry exactly one stored
	    // hyperlink, or throwBadArgument is called.
	    if(cell != null && cell.isFormula() && (anchor = cell.getAnchor()) != null && anchor.isHyperlink())
	    {
	        FormulaEvaluator ref = book.getCalcEngine().createLinkEvaluator(anchor, this, row, col, false, true);
	        ArrayFormula buff = new ArrayFormula();
	        ref.writeResult(buff);
	        return buff.toString();
	    }
	
	    HyperlinkSet range = getHyperlinksIn(row, col, row, col);
	    if(range != null && range.size() == 1)
	    {
	        return range.get(0).getAddress();
	    }
	
	    throwBadArgument();
	    return null;
	}

	public String getHyperlinkToolTipText(int row, int col) throws BookException
	{
	    Cell cell = getCell(row, col);
	    CellAnchor anchor;
	    if(cell != null && (cell.isFormula()) && (anchor = cell.getAnchor()) != null && anchor.isHyperlink())
	    {
	        FormulaEvaluator ref = book.getCalcEngine().createLinkEvaluator(anchor, this, row, col, false, true);
	        ArrayFormula buff = new ArrayFormula();
	        ref.writeResult(buff);
	        return buff.toString();
	    }
	
	    HyperlinkSet range = getHyperlinksIn(row, col, row, col);
	    if(range != null && range.size() == 1)
	    {
	        return range.get(0).getToolTip();
	    }
	
	    throwBadArgument();
	    return null;
	}

	public int getHyperlinkType(int row, int col) throws BookException
	{
	    Cell cell = getCell(row, col);
	    CellAnchor anchor;
	    if(cell != null && (cell.isFormula()) && (anchor = cell.getAnchor()) != null && anchor.isHyperlink())
	    {
	        // Formula hyperlinks have no stored type and report -1.
	        return -1;
	    }
	
	    HyperlinkSet range = getHyperlinksIn(row, col, row, col);
	    if(range != null && range.size() == 1)
	    {
	        return range.get(0).getType();
	    }
	
	    throwBadArgument();
	    return -1;
	}

	public void refreshAll()
	{
	    book.refreshViews();
	}

    public boolean getCellBoolean(int i, int j, boolean flag) {
        Cell cell = getCell(i, j);
        boolean ret = false;

        if (cell != null) {
            // Reading a formula cell with the flag set marks the book for recalculation; a missing
            // cell reads as false.
            if (flag && cell.isFormula()) {
                book.setRecalcNeeded(true);
            }
            ret = cell.getBooleanValue(getFormatContext());
        }
        return ret;
    }


    /**
     * Direction codes: 0 and 1 step the second coordinate (limit 32767) by -1 and +1; 2 and 3 step
     * the first (limit 1073741823). The result is always clamped into those limits.
     */
    public void findEdge(short direction, CellPosition cellref) {
        int q = cellStoreFactory.size();

        int ci = cellref.getRow();
        int ri = cellref.getCol();
        int xi = 0;
        int yi = 0;

        switch (direction) {
            case 0:
                yi = -1;
                break;

            case 1:
                yi = 1;
                break;

            case 2:
                xi = -1;
                break;

            case 3:
                xi = 1;
                break;

            default:
                break;
        }

        boolean incity = hasCell(ci, ri);

        int x = ci + xi;
        int y = ri + yi;

        search:
        {
            // If the first step lands on an empty cell, the search stops on the next filled cell
            // or at the edge. If it lands on a filled cell and the start was filled, it runs to
            // the end of that filled block.
            if (x >= 0 && x <= 1073741823 && y >= 0 && y <= 32767) {
                // Initial hole: skip to the next filled cell.
                if (!hasCell(x, y)) {
                    while (true) {
                        x += xi;
                        y += yi;

                        if (x < 0 || x > 1073741823 || y < 0 || y > 32767 || hasCell(x, y)) {
                            break search;
                        }

                        // No row at or beyond cellStoreFactory.size() holds cells, so the empty tail is
                        // jumped. Going forward it jumps straight to the limit; going backward it
                        // jumps to q, so the next step checks the last row. With q = 100 and a
                        // start at row 500 moving up, the next cell tested is row 99.
                        if (x >= q && xi != 0) {
                            x = (xi >= 0) ? 1073741823 : q;
                        }
                    }
                }

                if (incity) {
                    // Skip to end of filled area.
                    while (true) {
                        x += xi;
                        y += yi;

                        if (x < 0 || x > 1073741823 || y < 0 || y > 32767 || !hasCell(x, y)) {
                            break;
                        }

                        if (x >= q && xi != 0) {
                            x = (xi >= 0) ? 1073741823 : q;
                        }
                    }
                    // Step back from the first empty or out-of-range cell to the last filled one.
                    x -= xi;
                    y -= yi;
                }
            }
        }

        // A step past the grid lands on its edge; moving left from column 0 stays at 0.
        if (x < 0) {
            x = 0;
        } else if (x > 1073741823) {
            x = 1073741823;
        }

        if (y < 0) {
            y = 0;
        } else if (y > 32767) {
            y = 32767;
        }

        cellref.moveTo(x, y);
    }


    public final int getRowCount() {
        return cellStoreFactory.size();
    }

    public double getCellNumber(int i, int j, boolean recalc) {
        Cell cell = getCell(i, j);

        if (cell != null) {
            if (recalc && cell.isFormula()) {
                book.setRecalcNeeded(true);
            }
            return cell.getCellNumber(getFormatContext());
        } else {
            return 0.0D;
        }
    }

    public void setBuiltInName(int rangeType, CellAnchor value) throws BookException {
        // Index 13 is the one getFilterRanges reads; only for it is the last argument true.
        book.setDefinedName(this, value, DefinedName.getBuiltInName(rangeType), false, rangeType == 13);
    }

    public void setBuiltInName(int index, String formula) throws BookException {
        CellAnchor properties = book.getParser().parse(formula, book, this, 0, 0, 1085440, null, getFormatContext().getOptions(536870912));
        setBuiltInName(index, properties);
    }

    private void readBuiltInName(RangeList list, int index) {
        DefinedName r = book.findName(DefinedName.getBuiltInName(index), this);
        if (r != null) {
            r.getRanges(this, list);
        } else {
            list.clear();
        }
    }

    public void getFilterRanges(RangeList list) {
        readBuiltInName(list, 13);
    }

    public PrintInfo getPrintInfo() {
        return printInfo;
    }

    public void getPrintRanges(RangeList list) {
        getPrintRanges(list, false);
    }

    public void getPrintRanges(RangeList list, boolean drawingOnly) {
        if (!drawingOnly) {
            getPrintArea(list);
        }

        // Without a print area, the range runs from row 0, column 0 to the further of the used
        // cells and the shape anchors. Data to row 20, column 3 and a shape to row 30, column 2
        // give 0,0 to 30,3.
        if (list.size() == 0) {
            CellRect range = new CellRect();
            updateBounds(range);

            // check shapes too.
            CellRect shapeRange = new CellRect();
            if (hasDrawing()) {
                com.selnotia.drawing.ShapeList array = getShapes();
                for (int i = 0; i < array.size(); i++) {
                    ShapeAnchor anchor = (ShapeAnchor) array.get(i).getAnchor();
                    if (anchor.getLastRow() > shapeRange.getLastRow()) {
                        shapeRange.setLastRow(anchor.getLastRow());
                    }
                    if (anchor.getLastCol() > shapeRange.getLastCol()) {
                        shapeRange.setLastCol(anchor.getLastCol());
                    }
                }
            }

            if (!shapeRange.isEmpty()) {
                if (range.isEmpty()) {
                    range.copyFrom(shapeRange);
                } else {
                    if (shapeRange.getLastRow() > range.getLastRow()) {
                        range.setLastRow(shapeRange.getLastRow());
                    }
                    if (shapeRange.getLastCol() > range.getLastCol()) {
                        range.setLastCol(shapeRange.getLastCol());
                    }
                }
            }

            // an empty sheet's bounds are all -1 (computeBounds), which print nothing
            if (!range.isEmpty() && range.getLastRow() >= 0) {
                range.setFirstRow(0);
                range.setFirstCol(0);
                list.add(range);
            }

        }

    }

    public void getPrintArea(RangeList list) {
        DefinedName range = book.findName(DefinedName.getBuiltInName(6), this);

        if (range != null) {
            range.getRanges(this, list);
        } else {
            list.clear();
        }
    }

    private HeaderFooterPictures headerFooterPictures;

    /** The pictures of the sections of the header and footer. */
    public HeaderFooterPictures getHeaderFooterPictures() {
        if (headerFooterPictures == null)
            headerFooterPictures = new HeaderFooterPictures();
        return headerFooterPictures;
    }

    public void getPrintTitles(RangeList list) {
        DefinedName range = book.findName(DefinedName.getBuiltInName(7), this);
        if (range != null) {
            range.getRanges(this, list);
        } else {
            list.clear();
        }
    }

    public final RowBlock getRow(int r) {
        if (r >= cellStoreFactory.size()) {
            return null;
        } else {
            return cellStoreFactory.get(r);
        }
    }

    public final int getUsedRowCount() {
        return cellStoreFactory.usedCount();
    }

    public final int getLastRowIndex() {
        // -1 when the sheet has no rows.
        return cellStoreFactory.size() - 1;
    }

    public PageSetup getPageDefaults() {
        return pageSetup;
    }

    public void readCell(final int r, final int c, final boolean recalc, final MatrixCell v) {
        v.clear();

        Cell cell = getCell(r, c);
        if (cell != null) {
            if (recalc && cell.isFormula()) {
                book.setRecalcNeeded(true);
            }
            cell.getValue(v, getFormatContext());
        }
    }

    /**
     * The column format wins unless it is the book default. When both row and column carry their
     * own formats, the row format is merged over the column one into the scratch slot t. The
     * result is shared and rebuilt on the next call with a different pair, so callers must not
     * keep it; t must index the three tmp arrays.
     */
    public CellFormat getTmpFormat(int r, int c, int t) {
        CellFormat rowFormat = rowInfos.get(r).getFormat();
        CellFormat colFormat = colInfos.get(c).getFormat();
        CellFormat ret;

        if (colFormat != book.getDefaultCellFormat()) {
            ret = colFormat;

            if (rowFormat != book.getDefaultCellFormat() && rowFormat != colFormat) {
                // Return temporary format.
                CellFormat tmp = mergedFormats[t];

                // The cached merge is reused only when both source formats are the same objects as
                // last time.
                if (mergedColFormats[t] == ret && mergedRowFormats[t] == rowFormat) {
                    ret = tmp;
                } else {
                    mergedColFormats[t] = ret;

                    tmp.copy(ret, book.getStyles());

                    mergedRowFormats[t] = rowFormat;
                    tmp.mergeFrom(rowFormat);
                    tmp.locked = false;
                    tmp.clearDirty();
                    ret = tmp;
                }
            }
        } else {
            ret = rowFormat;
        }

        return ret;
    }

    /**
     * Groups are scanned from last to first; the first group with a range holding the cell and a
     * matching rule decides. The old format is cloned, never changed, and is returned as is when
     * nothing matches.
     */
    CellFormat findFormat(Cell cref, int r, int c, CellFormat old) {
        CellFormat ret = old;
        int s = getRangeGroupCount();

        if (r == 18 && c == 8) {
            r++;
            r--;
        }

        for (int i = s - 1; i >= 0; i--) {
            RangeGroup s2 = getRangeGroup(i);
            if (!s2.intersects(r, c)) {
                continue;
            }

            // Find a range of the group that holds the cell.
            int j = s2.getAreaCount() - 1;
            while (j >= 0 && !s2.getRange(j).contains(r, c)) {
                j--;
            }
            if (j < 0) {
                continue;
            }

            int shpc = s2.getEntryCount();
            for (int k = 0; k < shpc; k++) {
                ConditionalFormat s3 = s2.getEntry(k);

                if (s3.matches(cref, r, c)) {
                    try {
                        // Need to copy this old format.
                        ret = old.clone(book.getStyles());
                        s3.apply(ret);
                        return ret;
                    } catch (Throwable e) {
                        // A failure ends the rule scan for this group only; earlier groups are
                        // still tried.
                        break;
                    }
                }
            }
        }

        return ret;
    }

    public final RowBlock getRowAt(int r) {
        return cellStoreFactory.get(r);
    }

    public void readCellTo(int r, int c, ValueReader view) {
        Cell cell;
        if (r >= cellStoreFactory.size()) {
            view.setNone();
        } else {
            RowBlock row = cellStoreFactory.get(r);
            if (row != null && (cell = row.getCell(c)) != null) {
                view.setCell(cell);
            } else {
                view.setNone();
            }
        }
    }


    /**
     * Without a cell, the column format is used only when it is not the default and is marked
     * selected; otherwise the row format applies.
     */
    public short getCellStyleIndex(int r, int c) {
        CellFormat table;

        Cell cell = getCell(r, c);
        if (cell != null) {
            table = cell.format;
        } else {
            // No cell found to read format.
            table = colInfos.get(c).getFormat();
            if (table == book.getDefaultCellFormat() || !table.selected) {
                // Use row table.
                table = rowInfos.get(r).getFormat();
            }
        }
        return table.styleRef.getIndex();
    }

    /**
     * Grows the row table to j + 1 and creates the block lazily, so the result is never null,
     * unlike getRow.
     */
    /** The sheet has form controls kept as read (see getListObjects). */
    private boolean hasControls;

    public boolean hasControls() {
        return hasControls;
    }

    public void setHasControls(boolean hasControls) {
        this.hasControls = hasControls;
    }

    /** The parts of the package the sheet refers to that are kept as read (controls, printer settings, links). */
    private java.util.ArrayList listObjects;

    public java.util.ArrayList getListObjects() {
        if (listObjects == null)
            listObjects = new java.util.ArrayList();
        return listObjects;
    }

    /** The ranges of the sheet's print area a package's ranges list, kept as read. */
    private java.util.ArrayList<com.selnotia.RangeArea> rangeAreas;

    public java.util.ArrayList<com.selnotia.RangeArea> getRangeAreaList() {
        if (rangeAreas == null)
            rangeAreas = new java.util.ArrayList<com.selnotia.RangeArea>();
        return rangeAreas;
    }

    /** Shows the sheet as a chart sheet (a sheet whose content is one chart). */
    public void activateSheet() {
        setSheetType((short) 1);
    }

    /** Stores the hidden state as a file gives it (as setHiddenStateRaw with no encoder). */
    public void setHiddenStateRaw(short type, com.selnotia.edit.EditContext context) {
        setHiddenStateRaw(type, (Encoder) null);
    }

    /** The row and column settings as the streaming reader finishes them (rowInfos, colInfos). */
    public HeaderInfoList primaryIndex, secondaryIndex;

    public void removeSpecialEntries()
            throws com.selnotia.base.BaseException {
        // Counts down from size so that removing a shape does not shift shapes that have not been
        // visited yet.
        for (int index = getShapes().size(); index > 0; index--) {
            com.selnotia.shape.Shape shape = getShapes().get(index - 1);
            if (shape instanceof com.selnotia.picture.LabelShape
                    && shape.groupIndex == 4)
                getShapes().remove(shape);
        }

    }

    /** The cells of row j, the row made when the sheet holds none (as ensureRow). */
    public RowBlock getRowBlock(int j) {
        return ensureRow(j);
    }

    /** The default width of the columns, in 1/256 of a character. */
    public void setDefaultColumnWidth(int width) {
        setDefaultColWidthRaw(width);
    }

    /** Shows or hides the rows the sheet does not set otherwise (the rows hidden by default). */
    public void setRowsVisible(boolean visible) {
        rowsHiddenByDefault = !visible;
    }

    /** The rows without settings of their own are hidden. */
    public boolean areRowsHiddenByDefault() {
        return rowsHiddenByDefault;
    }

    private boolean rowsHiddenByDefault;

    /** The settings of the sheet's window (its view), as the readers set them. */
    public DefaultOptions getWindowOptions() {
        return getDefaultView();
    }

    public final RowBlock ensureRow(int j) {
        if (cellStoreFactory.size() <= j) {
            cellStoreFactory.ensureSize(j + 1, true);
        }
        RowBlock block = cellStoreFactory.get(j);
        if (block == null) {
            block = new RowBlock(this);
            cellStoreFactory.set(j, block);
        }

        return block;
    }

    public boolean isColHidden(int c) {
        return colInfos.get(c).isHidden();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return rowInfos.defaultAutoHeight;
    }

    /** Whether the default row height follows the font (true) or was set for the sheet (false). */
    public void setCustomHeight(boolean autoHeight) {
        rowInfos.defaultAutoHeight = autoHeight;
    }

    /** The default width of the columns, as a file gives it; the columns take it as their width. */
    public void setDefaultColWidthRaw(int width) {
        colInfos.setDefaults(colInfos.maxIndex(), width, width, colInfos.defaultAutoHeight);
    }

    /** The default height of the rows in twips, as a file gives it; the rows take it as their height. */
    public void setDefaultRowHeightRaw(int height) {
        rowInfos.setDefaults(rowInfos.maxIndex(), height, height, rowInfos.defaultAutoHeight);
    }

    /** Sets the height in twips of the rows that have none of their own, and lays the rows out again. */
    public void setDefaultRowHeight(int height) throws BookException {
        book.beginBatch();
        setDefaultRowHeightRaw(height);
        refreshAll(false, false);
        book.endBatch();
    }

    public boolean hasHyperlinkValue(int r, int c) {
        Cell cell = getCell(r, c);
        if (cell != null && cell.isFormula()) {
            CellAnchor cv = cell.getAnchor();
            return (cv != null && cv.isHyperlink());
        }
        return false;
    }

    public boolean hasLinkCell(int r, int c) {
        HyperlinkSet cell = getHyperlinksIn(r, c, r, c);
        // True only when exactly one hyperlink covers the cell.
        return (cell != null && cell.size() == 1);
    }

    public boolean isHyperlink(int r, int c) {
        return hasLinkCell(r, c) || hasHyperlinkValue(r, c);
    }

    public boolean isRowHeightAutomatic(int r) {
        return rowInfos.get(r).autoHeight;
    }

    public boolean isRowHidden(int r) {
        return rowInfos.get(r).isHidden();
    }

    public boolean isLineHidden(LineType lineType, int lineIndex) {
        return lineType != LineType.ROW ? isColHidden(lineIndex) : isRowHidden(lineIndex);
    }

    public void markCellChanged(int r, int c) {
        // The cell must exist; getCell returns null for an empty position, as the readers above
        // check.
        getCell(r, c).setChanged(true);
    }

    /**
     * Returns true when the view was filled directly, whether with an empty or a plain value.
     * False means the cell holds something else and the view was left unchanged.
     */
    public boolean readCellValue(int r, int c, ValueReader view) {
        Cell cell;
        if (r >= cellStoreFactory.size()) {
            view.setEmpty();
            return true;
        } else {
            RowBlock row = cellStoreFactory.get(r);
            if (row == null || (cell = row.getCell(c)) == null) {
                view.setEmpty();
                return true;
            } else {
                if (cell.isPlainValue()) {
                    view.setValue(cell);
                    return true;
                } else if (cell.isEmpty()) {
                    view.setEmpty();
                    return true;
                }
                return false;
            }
        }
    }


    public void flush() {
        book.flushPending();
    }

    /** The copy context the edits of the sheet's objects commit through (see EditTarget.commit). */
    public final com.selnotia.biff.CopyContext calcState = new com.selnotia.biff.CopyContext();

    /** Recalculates the book after an edit, when it recalculates automatically. */
    public void flushCalc() {
        book.recalc(true);
    }

    /**
     * The whole target is lock-checked first. The top-left cell then gets the formula, and that
     * one cell is copied across the rest of the top row, then over all remaining rows. For B2:D4,
     * C2:D2 and then B3:D4 are copied from B2.
     */
    public void fillRange(int row1, int col1, int row2, int col2, Lexer tokens, ParseOptions parseOptions) throws BookException {
        checkLocked(row1, col1, row2, col2, (short) 16);
        setCellFormula(row1, col1, true, tokens, false, parseOptions);

        // Fill row1, col1 first.
        Cell cell = getCell(row1, col1);
        cell.setPosition(row1, col1);
        cell.getAnchor().prepareFill(book.getParser(), row1, col1, row2, col2);

        CellRect range = new CellRect(row1, col1);
        CellRect temp = new CellRect();

        // Update the top row.
        if (col2 > col1) {
            temp.set(row1, col1 + 1, row1, col2);
            copyRange(temp, this, range, null, (short) 0, false, (short) 1, false);
        }

        // Update remaining rows.
        if (row2 > row1) {
            temp.set(row1 + 1, col1, row2, col2);
            copyRange(temp, this, range, null, (short) 0, false, (short) 1, false);
        }
        // the cells of the range hold the formula now: it is calculated for each of them
        book.setUpToDate(false);
    }

    public void readFromString(String str, CellRect options, boolean flush, boolean skipInsertion) {
        com.selnotia.io.StrReader reader = new com.selnotia.io.StrReader(str);
        try {
            importCsv(options, reader, flush, skipInsertion);
            reader.close();
        } catch (Exception exception) {
            // Ignore all exceptions regardless of errors.
        }
    }

    public void setFormulaAt(int row, int col, String formula, ParseOptions options) throws BookException {
        setFormulaWith(row, col, false, formula, options);
    }

    public void setFormulaWith(int row, int col, boolean isArrayFormula, String formula, ParseOptions options) throws BookException {
        CalcContext context = book.getCalcContext();
        Lexer tokens = context.tokenize(formula);
        try {
            setCellFormula(row, col, isArrayFormula, tokens, false, options);
        } finally {
            context.release(tokens);
        }
    }


    public int setFormulaValue(int row, int col, CellAnchor cellValue) throws SheetFormulaException, SheetAccessException, XmlFormatException, BookException {
        int ret = 0;
        Cell cell = getCell(row, col);

        if (cell != null && cell.isFormula()) {
            // An existing formula cell gets a fresh stamp and resets calc state; otherwise a cell
            // is created. Listeners are not notified during batch updates.
            cell.setStamp(book.calcChain.nextStamp());
            book.resetCalcState();
        } else {
            cell = createCell(row, col, false, true, false);
        }
        if (cellValue.isHyperlink()) {
            renderHyperlinks(row, col, row, col);
            // the link's format may have given the place a new cell
            cell = getCell(row, col);
            ret |= 0x10;
        }

        cell.setFormula(cellValue);

        book.setUpToDate(false);

        updateLayout();
        if (!book.batchUpdate) {
            notifyRange(row, col);
        }

        return ret;
    }

    private int setFormulaValue(int row, int col, CellAnchor cellValue, int styleIndex) throws SheetFormulaException, SheetAccessException, XmlFormatException, BookException {

        // 0x40 is always set; 0x20 is added when the parsed style was applied and 0x10 when the
        // formula has a hyperlink.
        int ret = 0x40;
        Cell cell = getCell(row, col);

        if (cell != null && cell.isFormula()) {
            cell.setStamp(book.calcChain.nextStamp());
            book.resetCalcState();
        } else {
            cell = createCell(row, col, false, true, false);
        }

        NumberFormat oldFormat = cell.format.numberFormat;

        if (styleIndex >= 0) {

            NumberFormat format = book.getNumberFormat(styleIndex);

            // The style changes only if it differs from the current one by reference and by id,
            // and the current id is not 1.
            if (format != oldFormat && format.getType() != oldFormat.getType() && oldFormat.getType() != 1) {
                // Make sure format is different.
                setRangeFormat(new CellRect(row, col, row, col), format);

                ret |= 0x20;
            }
        }

        if (cellValue.isHyperlink()) {
            renderHyperlinks(row, col, row, col);
            // the link's format may have given the place a new cell
            cell = getCell(row, col);
            ret |= 0x10;
        }

        cell.setFormula(cellValue);

        book.setUpToDate(false);

        updateLayout();
        if (!book.batchUpdate) {
            notifyRange(row, col);
        }

        return ret;
    }

    public int setCellFormula(int row, int col, boolean isArrayFormula, Lexer tokens, boolean applyParsedStyle, ParseOptions parseOptions) throws BookException {
        checkLocked(row, col, row, col, (short) 8);

        // Reset so a parse that reports no style does not reuse the index from an earlier call.
        hiddenCols[0] = -1;

        CellAnchor cellValue = book.getParser().parse(tokens, book, this, row, col, 0x3000 | (isArrayFormula ? 16384 : 0), hiddenCols, parseOptions);

        // With locked ranges, a non-array formula may be taken over by applyFormulaToRange; then 0
        // is returned and the cell is not set here.
        if (!isArrayFormula && hasLockedRanges()) {
            CellRefResult ref = newValueHolder();
            ref.setFormula(cellValue);
            if (this.applyFormulaToRange(row, col, ref, true)) {
                return 0;
            }
        }

        return setFormulaValue(row, col, cellValue, applyParsedStyle ? (int) hiddenCols[0] : -1);
    }

    public final void setCellValue(final int row, final int col, final MatrixCell v) throws BookException {
        // Values longer than 32767 are rejected with code 25; setCellRaw skips this check.
        if (v.isText() && v.text.length() > 32767) {
            throwSXException((short) 25);
        }

        setCellRaw(row, col, v);
    }

    public void setCellRaw(final int row, final int col, final MatrixCell v) {
        getCellWithDefault(row, col, false, true, true).setValue(v);
    }

    public void setCellObject(int row, int col, MatrixCell v, CellFormat format, boolean resetStyle) {
        Cell cell = getCellWithDefault(row, col, false, false, resetStyle);
        // A null value keeps the existing one, but the format is still replaced.
        if (v != null) {
            cell.setValue(v);
        }
        cell.setFormat(format);

    }


    public void setCellNumber(int row1, int col1, double val, CellFormat format, boolean resetStyle) {
        Cell cell = getCellWithDefault(row1, col1, false, false, resetStyle);
        cell.setNumber(val);
        cell.setFormat(format);
    }

    public void setCellShort(int row1, int col1, short val, CellFormat format, boolean resetStyle) {
        Cell cell = getCellWithDefault(row1, col1, false, false, resetStyle);
        cell.setShortValue(val);
        cell.setFormat(format);
    }

    public void setRangeFormat(CellRect range, NumberFormat format) {
        ShapeStyleCommand style = new ShapeStyleCommand(this, range, format);
        style.execute(false);
    }

    @Override
    public void shrink() {
        super.shrink();
        cellStoreFactory.trim();
        rowBreaks.shrink();
        colBreaks.shrink();
    }

    // Sort range.
    // The direct flag: true to sort rows, false to sort columns.
    public void sort(int row1, int col1, int row2, int col2, boolean direct, int[] index) throws BookException {
        sortRange(row1, col1, row2, col2, direct, index, index.length);
    }

    public void sortRange(int row1, int col1, int row2, int col2, boolean direct, int[] index, int len) throws BookException {
        // Set before the length check, so a call with no keys leaves the count at 0 and returns
        // without touching the sheet.
        sortKeyCount = len;
        if (len <= 0) {
            return;
        }

        applyAcrossRange(row1, col1, row2, col2);

        sortKeys = index;

        CellRect range = new CellRect(row1, col1, row2, col2);
        dataRange = range;
        sortRows = direct;
        boolean useUsedRange = range.isEntireRows();
        int limit = direct ? range.getColCount() : range.getRowCount();
        int maxKey = 1;

        // Validate index
        for (int i = 0; i < len; i++) {
            int j = index[i];
            if (j < 0) {
                j = -j;
            }
            if (j > maxKey) {
                maxKey = j;
            }
            if (j < 1 || j > limit) {
                throwBadArgument();
            }
        }

        // For whole-row ranges the last column shrinks to the used bounds, but never so far that
        // the highest key column falls outside. With data up to column C and key 5, the last
        // column becomes 4.
        if (useUsedRange) {
            CellRect range2 = new CellRect();

            updateBounds(range2);

            if (direct && maxKey - 1 > range2.getLastCol()) {
                range2.setLastCol(maxKey - 1);
            }
            range.setLastCol(range2.getLastCol());
        }

        // For whole-column ranges the last row becomes the last existing row, widened to the
        // highest key when sorting columns.
        if (range.isEntireColumns()) {
            int last = getLastRowIndex();
            if (!direct && maxKey - 1 > last) {
                last = maxKey - 1;
            }
            range.setLastRow(last);
        }

        // Check if a formula lies in one of the key lines.
        boolean flag = false;
        CellWalker walker = new CellWalker(this, range);

        if (walker.first()) {
            do {
                if (walker.cell.format.hidden) {
                    throw new BookException((short) 62);
                }

                if (walker.cell.isFormula()) {

                    if (walker.cell.isArrayMember()) {
                        throw new BookException((short) 63);
                    }
                    if (!flag) {
                        int j;
                        if (direct) {
                            j = walker.col - col1;
                        } else {
                            j = walker.row - row1;
                        }
                        j++;

                        // Find one possible index.
                        for (int i = 0; i < len; i++) {
                            if (Math.abs(index[i]) == j) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            } while (walker.next());
        }

        if (flag) {
            book.setRecalcNeeded(true);
        }
        // size is the number of lines being reordered: rows when sorting rows, columns otherwise.
        int size = range.getRowCount();
        int maxlen = range.getColCount();
        if (!direct) {
            size = maxlen;
        }

        try {
            indexMap = new int[size];

            int[] cellArray = indexMap;
            Cell[] cellList = new Cell[size];
            // Every row of the range must exist before cells move: the column pass below reads
            // getRow(i) without a null check, and the last-column pass shrinks getRow(...) after
            // moving an empty slot in.
            ensureRowCapacity(range.getLastRow());
            for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                RowBlock row = ensureRow(i);
                row.ensureCapacity(range.getLastCol());
            }

            int indexOffset = direct ? range.getFirstRow() : range.getFirstCol();

            // Identity order in absolute line numbers. Sorting rows 5..9 starts as [5,6,7,8,9];
            // afterwards cellArray[j] is the original line that moves to position indexOffset + j.
            for (int i = 0; i < size; i++) {
                cellArray[i] = indexOffset + i;
            }

            // Sort the indexes by the keys.
            if (size > 1) {
                // The clone is the merge sort's scratch copy; a single line needs no sorting.
                int[] tmp = cellArray.clone();
                mergeSortIndexes(tmp, cellArray, 0, size);

            }

            CalcChain chain = book.calcChain;
            HyperlinkSet cache = HyperlinkSet.forRange(this, range);
            int stamp = chain.nextStamp();

            int flagMask = 0;
            int assignDefault = 0;
            int hasdef = chain.mode <= 1 ? 1 : 0;

            if (direct) {
                for (int i = range.getFirstCol(); i <= range.getLastCol(); i++) {
                    // One column each time.
                    for (int j = 0; j < size; j++) {
                        cellList[j] = getCell(cellArray[j], i);
                    }

                    // cellArray[j] is the original cell's row.
                    // i is the column.
                    if (i < range.getLastCol()) {
                        for (int j = 0; j < size; j++) {
                            // Only lines whose position changes are touched; moved cells take
                            // their new position and the shared stamp.
                            if (indexOffset + j != cellArray[j]) {
                                Cell c = cellList[j];
                                if (c != null) {
                                    if (c.getRefCount() <= 1) {
                                        // assignDefault triggers a dependency refresh after the
                                        // move. It is set when a moved cell has at most one
                                        // reference, or when an empty slot moves while chain.mode
                                        // is 0 or 1.
                                        assignDefault = 1;
                                    }
                                    c.setPosition(indexOffset + j, i);
                                    c.setStamp(stamp);
                                } else {
                                    // An empty slot moved over a filled one means blanks changed,
                                    // so refreshBlanks runs afterwards.
                                    flagMask = 1;
                                    assignDefault |= hasdef;
                                }

                                setCellAt(indexOffset + j, i, c);
                                if (cache != null) {
                                    cache.moveCell(c, indexOffset + j, i);
                                }
                            }
                        }
                    } else {
                        for (int j = 0; j < size; j++) {
                            if (indexOffset + j != cellArray[j]) {
                                Cell c = cellList[j];
                                if (c != null) {

                                    if (c.getRefCount() <= 1) {

                                        assignDefault = 1;
                                    }

                                    c.setPosition(indexOffset + j, i);
                                    c.setStamp(stamp);

                                } else {
                                    flagMask = 1;
                                    assignDefault |= hasdef;
                                }

                                setCellAt(indexOffset + j, i, c);
                                if (c == null) {
                                    RowBlock btmpRow = getRow(indexOffset + j);
                                    btmpRow.shrink();
                                }
                                if (cache != null) {
                                    cache.moveCell(c, indexOffset + j, i);
                                }

                            }
                        }

                    }
                }
            } else {


                // For column sorting, all are in row view.
                for (int i = range.getFirstRow(); i <= range.getLastRow(); i++) {
                    // One row each time.
                    RowBlock aregion = getRow(i);

                    for (int j = 0; j < size; j++) {
                        cellList[j] = aregion.getCell(cellArray[j]);
                    }

                    for (int j = 0; j < size; j++) {
                        if (indexOffset + j != cellArray[j]) {
                            Cell c = cellList[j];
                            if (c != null) {
                                if (c.getRefCount() <= 1) {

                                    assignDefault = 1;
                                }

                                c.setPosition(i, indexOffset + j);

                                c.setStamp(stamp);

                            } else {
                                flagMask = 1;
                                assignDefault |= hasdef;
                            }

                            aregion.setCell(indexOffset + j, c);
                            if (cache != null) {
                                cache.moveCell(c, i, indexOffset + j);
                            }

                        }
                    }

                    // Row blocks are shrunk after the swap because empty slots may now sit at
                    // their end.
                    aregion.shrink();
                }
            }

            super.shrink();

            setRangeFlags(range.getFirstRow(), range.getLastRow(), false, true);

            if (assignDefault != 0) {
                chain.refreshDependencies();
            }

            if (flagMask != 0) {
                chain.refreshBlanks();
            }
            // the rows that meet the sheet's filter are shown again, as after other changes of its cells
            if (hasFilter())
                getFilter().reapply();
        } catch (OutOfMemoryError error) {
            // Caches are released before rethrowing so the workbook can recover memory after a
            // failed sort.
            book.releaseCaches();
            throw error;
        } finally {
            dataRange = null;
            sortKeys = null;
            indexMap = null;
        }

    }

    /** The text of the cell's formula as the cell at i, j reads it (without its '='). */
    public ArrayFormula evaluateCell(Cell cell, int i, int j, ParseOptions options) {
        return book.getParser().format(cell.getAnchor(), book, this, i, j, options);
    }

    public void setRangeFlags(int first, int last,
                              boolean extended, boolean expand) {
        updateRangeFlags(first, last, extended, expand, true);
    }

    public void setRangeFlagsWithSize(int first, int last,
                                      int event, int flags,
                                      boolean extended, boolean expand) {
        applyRangeFlags(first, last, event, flags, extended, expand,
                true);
    }

    /**
     * Uses event 32 and flags 3 by default.
     */
    public void updateRangeFlags(int first, int last,
                                 boolean extended, boolean expand, boolean resetCalc) {
        applyRangeFlags(first, last, 32, 3, extended,
                expand, resetCalc);
    }

    /**
     * Widens the dirty rows first, then fires the event for rows first..last over columns
     * 0..32767. Nothing is fired while sheetIndex is negative. extended adds bit 0x10 to the
     * caller's flags.
     */
    public void applyRangeFlags(int first, int last,
                                int event, int flags,
                                boolean extended, boolean expand, boolean resetCalc) {
        if (expand)
            expandDirtyRange(first, last);
        if (resetCalc)
            book.setCalcFlag(false);
        if (sheetIndex >= 0) {
            if (extended)
                flags |= 0x10;
            book.fireCellEvent(event, flags, sheetIndex, first, 0,
                    sheetIndex, last, 32767);
        }
    }

    /**
     * Writes the given range as delimited text, either to {@code text} or encoded
     * with the given code page to {@code out}.
     */
    public void exportText(int row1, int col1, int row2, int col2, boolean asDisplayed,
                           com.selnotia.io.ByteOutput out, com.selnotia.core.TextOutput text, short codePage)
            throws Exception {
        // The workbook list separator replaces the comma when it is set, and the same character
        // decides which fields need quoting.
        char separator = ',';
        char listSeparator = book.csvSeparator;
        if (listSeparator != '\0') {
            separator = listSeparator;
        }
        // Only one output is used: the encoder exists only when text is null, and then out must be
        // non-null.
        com.selnotia.core.CharEncoder encoder = text != null ? null : com.selnotia.core.TextSupport.getEncoder(codePage);
        CellRect range = new CellRect(row1, col1, row2, col2);
        TextBuffer buffer = new TextBuffer();
        byte[] bytes = new byte[48];
        boolean allColumns = range.spansAllColumns();
        boolean allRows = range.spansAllRows();
        // The scan never looks past the last stored row or the requested last row, whichever is
        // smaller.
        int lastRow = cellStoreFactory.size() - 1;
        if (lastRow > range.getLastRow()) {
            lastRow = range.getLastRow();
        }
        if (allColumns) {
            if (allRows) {
                updateBounds(range);
                // from the first cell given (A1), as the other two cases keep it: the text read
                // back puts each value in its own cell again
                range.setFirstRow(row1);
                range.setFirstCol(col1);
            } else {
                // A whole-row request is narrowed to the widest stored row in the requested rows.
                // If no row has cells, the last column stays -1 and the range ends up empty.
                range.setColumns(0, -1);
                for (int row = range.getFirstRow(); row <= lastRow; row++) {
                    RowBlock rowBlock = getRow(row);
                    if (rowBlock != null) {
                        int rowLastCol = rowBlock.getLastCol();
                        if (rowLastCol > range.getLastCol()) {
                            range.setLastCol(rowLastCol);
                        }
                    }
                }
            }
        } else if (allRows) {
            // drop trailing rows with no cell in the column range
            for (; lastRow > range.getFirstRow(); lastRow--) {
                RowBlock rowBlock = getRow(lastRow);
                if (rowBlock != null) {
                    Cell cell = null;
                    for (int col = range.getFirstCol(); col <= range.getLastCol() && (cell = rowBlock.getCell(col)) == null; col++) {}
                    if (cell != null) {
                        break;
                    }
                }
            }
            range.setLastRow(lastRow);
        }
        // An empty range becomes rows 0..-1, so the row loop below does not run and only the
        // header is written.
        if (range.isEmpty()) {
            range.set(0, 0, -1, -1);
        }
        // With an encoder, the header goes into the 48-byte scratch array. A negative length is
        // retried with an array sized by the null call, as for cell text. Text output writes no
        // header.
        int length = encoder == null ? 0 : encoder.writeHeader(bytes, buffer, 0, 0);
        if (length < 0) {
            bytes = new byte[encoder.writeHeader(null, buffer, 0, 0)];
            length = encoder.writeHeader(bytes, buffer, 0, 0);
        }
        if (length > 0) {
            out.write(bytes, 0, length);
        }
        int row = range.getFirstRow();
        while (row <= range.getLastRow()) {
            RowBlock rowBlock = getRow(row);
            int col = range.getFirstCol();
            while (true) {
                if (rowBlock != null) {
                    Cell cell = rowBlock.getCell(col);
                    if (cell != null) {
                        // The field's text starts empty (the buffer held the last separator).
                        buffer.clear();
                        if (asDisplayed) {
                            cell.appendText((com.selnotia.core.TextOutput) buffer, getFormatContext());
                        } else {
                            cell.format.numberFormat.format(getFormatContext(), cell, buffer);
                        }
                        // double every embedded quote
                        int pos = 0;
                        // Doubles every quote so the field can be wrapped in quotes: a"b becomes
                        // a""b. After a match pos points past the quote, the insert lands there,
                        // and pos++ skips the inserted quote so it is not matched again. A miss
                        // returns -1, which the post-increment turns into 0 before the loop stops.
                        while (true) {
                            pos = buffer.indexOf(pos, '"');
                            if (pos++ == -1) {
                                break;
                            }
                            buffer.insert("\"", pos++);
                        }
                        // The field is quoted if it holds the separator, a quote (already doubled
                        // above) or a line break. Otherwise it is written as is.
                        int special = buffer.indexOf(0, separator);
                        if (special == -1) {
                            special = buffer.indexOf(0, '"');
                        }
                        if (special == -1) {
                            special = buffer.indexOfLineBreak(0);
                        }
                        if (special != -1) {
                            buffer.insert("\"", 0);
                            buffer.append("\"");
                        }
                        if (text != null) {
                            text.reserve(buffer.chars);
                            text.append(buffer);
                        } else {
                            int bufferLength = buffer.length();
                            // A negative result means the byte array is too small. A call with
                            // null returns the needed size, the array is regrown, and the regrown
                            // array is reused for later cells.
                            int encoded = encoder.encode(bytes, buffer, 0, bufferLength);
                            if (encoded < 0) {
                                bytes = new byte[encoder.encode(null, buffer, 0, bufferLength)];
                                encoded = encoder.encode(bytes, buffer, 0, bufferLength);
                            }
                            out.write(bytes, 0, encoded);
                        }
                    }
                }
                // The row ends after the last column. Text output ends it with '\n', encoded
                // output with "\r\n". Empty or missing cells still get their separators, so every
                // row has the same number of fields.
                if (col == range.getLastCol()) {
                    if (text != null) {
                        text.append('\n');
                    } else {
                        buffer.clear();
                        buffer.append('\r');
                        buffer.append('\n');
                        out.write(bytes, 0, encoder.encode(bytes, buffer, 0, 2));
                    }
                    row++;
                    break;
                }
                col++;
                if (text != null) {
                    text.append(separator);
                    continue;
                }
                buffer.clear();
                buffer.append(separator);
                out.write(bytes, 0, encoder.encode(bytes, buffer, 0, 1));
            }
        }
    }

    private void initRowStorage() {
        formulaLexer = new Lexer(book.getContext());
        // Three slots each. Only mergedFormats gets objects here. The other two arrays start with
        // null entries.
        mergedFormats = new CellFormat[3];
        mergedColFormats = new CellFormat[3];
        mergedRowFormats = new CellFormat[3];
        for (int i = 0; i < 3; i++)
            mergedFormats[i] = new CellFormat();
    }

    protected SheetModel(Workbook workbook, int index,
                         boolean frozenFlag) {
        super(workbook);
        selection = new CellRect();
        textBuffer = new TextBuffer();
        printInfo = new PrintInfo(this);
        hiddenCols = new short[1];
        cachedRange = new CellRect();
        sourceFormat = new CellRect();
        defaultFontSize = 7;
        colCount = 96;
        defaultColWidth2 = 96;
        maxLevel = 255;
        rowBreaks = new RowTextList();
        colBreaks = new RowTextList();
        cellStoreFactory = new RowBlock.Table();
        rowTable = cellStoreFactory;
        copyMarker = new Cell.Factory();
        itemRegistry = new SheetItem.Registry();
        eventSink = new RangeBinding.Collection();
        drawingsA = new LazyHolder() {
            @Override
            protected LazyHolder.Value create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newDrawingContainer();
                Drawing layer = new Drawing(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                SheetModel.this.attachLayer(layer, true);
                return layer;
            }

            @Override
            protected LazyHolder.Owner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        calcEngine = new LazyHolder() {
            @Override
            protected LazyHolder.Value create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newOverlayContainer();
                Drawing layer = new Drawing(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                SheetModel.this.attachLayer(layer, false);
                return layer;
            }

            @Override
            protected LazyHolder.Owner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        hyperlinks = new ObjectList();
        pivotRanges = new ObjectList(com.selnotia.pivot.SheetImpl.class);
        charts = new LazyHolder() {
            @Override
            protected LazyHolder.Value create() {
                return new com.selnotia.sheet.charts.SheetCharts(
                        SheetModel.this);
            }
        };
        cellIndex = new ObjectList(com.selnotia.shape.Shape.class, new com.selnotia.util.ResizableArray.DefaultArrayStrategy());
        mergeIndex = new RangeIndex();
        recordIndex = shapeIndex = mergeIndex;
        clipMergeIndex = new RangeIndex();
        rangeGroups = new RangeGroup.Registry();
        viewTable = new SheetViewTable();
        book = workbook;
        drawings = new DrawingList();
        initRowStorage();
        frozen = frozenFlag;
        sheetIndex = index;
        codeName = "";
        sheetName = "";
        rowInfos = new HeaderInfoList(this, false);
        colInfos = new HeaderInfoList(this, true);
        primaryIndex = rowInfos;
        secondaryIndex = colInfos;
        bindStore();
        clearCache();
        flushLayout();
        updateLayout();
    }

    /**
     * Puts the settings the binary file writers read under their own names (SheetData's
     * fields) from the model's: hidden state, protection, password hash and permissions, and
     * transition (Lotus) evaluation.
     */
    public void storeFileState() {
        outlineLevel = defaultColWidth;
        protectedSheet = protectedFlag;
        passwordHash = defaultOptions;
        protectionFlags = activeRow;
        // actions allowed beyond the default ones are kept in the file's enhanced protection
        enhancedProtection = protectedFlag && activeRow != 0x4400;
        transitionEval = gridVisible;
    }

    /** Takes the settings a binary file reader left in SheetData's fields into the model. */
    public void loadFileState() {
        defaultColWidth = (short) outlineLevel;
        protectedFlag = protectedSheet;
        defaultOptions = passwordHash;
        activeRow = protectionFlags;
        gridVisible = transitionEval;
    }

    /**
     * The sheet as SheetData sees it is this model: the same book, the model's row and column
     * settings as its rows and columns, and one page setup (print info, header and footer, page
     * setup and the file's settings are the same object).
     */
    private void bindStore() {
        super.book = book;
        bindEngine();
        pageSetup = printInfo;
        settings = printInfo;
        headerFooter = printInfo;
        if (viewTable.get(book.getDefaultView().getId()) == null)
            attachView(book.getDefaultView());
        if (rowInfos != null) {
            rows = rowInfos;
            columns = colInfos;
        }
    }

    protected SheetModel(SheetModel source,
                         CopyContext context) {
        super(source, context);
        selection = new CellRect();
        textBuffer = new TextBuffer();
        printInfo = new PrintInfo(this);
        hiddenCols = new short[1];
        cachedRange = new CellRect();
        sourceFormat = new CellRect();
        defaultFontSize = 7;
        colCount = 96;
        defaultColWidth2 = 96;
        maxLevel = 255;
        rowBreaks = new RowTextList();
        colBreaks = new RowTextList();
        cellStoreFactory = new RowBlock.Table();
        rowTable = cellStoreFactory;
        copyMarker = new Cell.Factory();
        itemRegistry = new SheetItem.Registry();
        eventSink = new RangeBinding.Collection();
        drawingsA = new LazyHolder() {
            @Override
            protected LazyHolder.Value create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newDrawingContainer();
                Drawing layer = new Drawing(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                SheetModel.this.attachLayer(layer, true);
                return layer;
            }

            @Override
            protected LazyHolder.Owner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        calcEngine = new LazyHolder() {
            @Override
            protected LazyHolder.Value create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newOverlayContainer();
                Drawing layer = new Drawing(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                SheetModel.this.attachLayer(layer, false);
                return layer;
            }

            @Override
            protected LazyHolder.Owner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        hyperlinks = new ObjectList();
        pivotRanges = new ObjectList(com.selnotia.pivot.SheetImpl.class);
        charts = new LazyHolder() {
            @Override
            protected LazyHolder.Value create() {
                return new com.selnotia.sheet.charts.SheetCharts(
                        SheetModel.this);
            }
        };
        cellIndex = new ObjectList(com.selnotia.shape.Shape.class, new com.selnotia.util.ResizableArray.DefaultArrayStrategy());
        mergeIndex = new RangeIndex();
        recordIndex = shapeIndex = mergeIndex;
        clipMergeIndex = new RangeIndex();
        rangeGroups = new RangeGroup.Registry();
        viewTable = new SheetViewTable();
        // The copy points at the workbook copy for this context. Names are copied only for a full
        // copy, and frozen then follows the target workbook's default.
        book = (Workbook) source.book.copyFor(context);
        bindStore();
        drawings = new DrawingList();
        initRowStorage();
        if (!context.isPartial()) {
            frozen = book.defaultFrozen;
            sheetName = source.sheetName;
            codeName = source.codeName;
        }
    }

    /**
     * Recalculates only the cells that report needsRecalc, and does nothing without a book
     * context. Cancellation is checked once per stored row when checkCancel is set. Shapes, items
     * and bindings are refreshed only on a full pass.
     */
    void refreshCells(boolean full, boolean force, boolean checkCancel, short mode) throws InterruptedException {
        com.selnotia.core.BookContext context = book.getContext();
        if (context == null) {
            return;
        }
        int rows = getRowCount();
        for (int row = 0; row < rows; row++) {
            RowBlock rowBlock = cellStoreFactory.get(row);
            if (rowBlock != null) {
                if (checkCancel && context != null) {
                    context.checkCancelled();
                }
                int cellCount = rowBlock.getCellCount();
                Cell[] cells = rowBlock.cells;
                for (int col = 0; col < cellCount; col++) {
                    Cell cell = cells[col];
                    if (cell != null && cell.needsRecalc()) {
                        cell.recalc(full, force);
                    }
                }
            }
        }
        if (full) {
            if (hasDrawing()) {
                com.selnotia.drawing.ShapeList shapes = getShapes();
                for (int i = 0; i < shapes.getShapeCount(); i++) {
                    com.selnotia.shape.Shape shape = shapes.getShape(i);
                    if (shape.boundingRect != null) {
                        shape.boundingRect.update(mode);
                    }
                }
            }
            // Items are updated in reverse order, from index itemCount - 1 down to 0. The loop
            // does nothing when there are no items.
            int itemCount = getItemCount();
            while (true) {
                int remaining = itemCount;
                itemCount = remaining - 1;
                if (remaining <= 0) {
                    break;
                }
                getItem(itemCount).update();
            }
            for (int i = 0; i < getBindingCount(); i++) {
                getBinding(i).refresh();
            }
            return;
        }
    }

    public void markAllUsed() {
        CellIterator cells = new CellIterator(this);
        if (cells.first()) {
            do {
                cells.current.markUsed(true, true);
            } while (cells.next());
        }
        if (hasDrawing()) {
            com.selnotia.drawing.ShapeList shapes = getShapes();
            for (int i = 0; i < shapes.getShapeCount(); i++) {
                if (shapes.getShape(i).boundingRect != null)
                    shapes.getShape(i).boundingRect.markUsed();
            }
        }
        // do-while runs the body before next() is checked, so first() must leave current on an
        // entry.
        rowInfos.first();
        do {
            rowInfos.current.getFormat().setUsed();
        } while (rowInfos.next());
        colInfos.first();
        do {
            colInfos.current.getFormat().setUsed();
        } while (colInfos.next());
        for (int i = 0; i < getPivotRangeCount(); i++) {
            getPivotRange(i).markUsed();
        }
        for (int i = 0; i < getBindingCount(); i++) {
            getBinding(i).refresh();
        }
    }

    void clearCache() {
        // Resets row and column defaults to cover every row and column, then marks all rows dirty.
        rowInfos.setDefaults(1073741823, 255, 255, true);
        colInfos.setDefaults(32767, 2342, 1600, false);
        expandDirtyRange(0, 1073741823);
    }

    public void initDefaults() {
        PaneSettings panes = getPaneSettings();
        clearCache();
        maxSeq = 0;
        defaultColWidth = 0;
        protectedFlag = false;
        activeRow = 17408;
        hasChanges = false;
        autoFilter = false;
        defaultOptions = 0;
        panes.resetView();
        headerFooter.setDefaults(com.selnotia.core.TextSupport.getDefaults(book.getContext()));
        codeName = getNextAvailableSheetName(false, true);
        setSheetName(getNextAvailableSheetName(false, false), true, false);
        for (int pane = 0; pane < 4; pane++) {
            // Panes with zero size have their position reset to 0, 0.
            if (panes.getPane(pane).getSize() == 0) {
                panes.getPane(pane).setPosition(0, 0);
            }
        }
    }

    public void initSheetType() {
        setSheetType((short) 1);
        getPaneSettings().applyDefaults();
    }

    private void clearContent(boolean all) {
        super.clear();
        if (all) {
            topLeftText = null;
            rowInfos.clear();
            colInfos.clear();
            clearCache();
            getPaneSettings().clear();
            rowBreaks.clear();
            colBreaks.clear();
            headerFooter.clear();
            codeName = "";
            sheetName = "";
            hyperlinks.clear();
        }
    }

    void setRowAt(int row, RowBlock rowBlock) {
        cellStoreFactory.set(row, rowBlock);
    }

    void setCellAt(int row, int col, Cell cell) {
        // The row must already exist here, because no row is created.
        cellStoreFactory.get(row).cells[col] = cell;
    }

    /** A cell the file readers or the formula engine put into the sheet: it goes into the model's rows. */
    @Override
    public void setCell(int row, int col, com.selnotia.biff.CellRecord cell) {
        if (cell != null)
            ensureRow(row).setCell(col, (Cell) cell);
        else if (row < cellStoreFactory.size() && cellStoreFactory.get(row) != null)
            cellStoreFactory.get(row).setCell(col, (Cell) null);
    }

    /** The cell at row, col for the file readers; a new one takes the format of its row or column. */
    @Override
    public Cell createCell(int row, int col) {
        return getCellWithDefault(row, col, false, true, false);
    }

    /** The merged areas, as the file writers count them. */
    @Override
    public int mergeCount() {
        int count = 0;
        Collections.RecordIterator it = mergeIndex.iterate(MergedRange.KEY);
        for (; it.hasNext(); it.next())
            count++;
        it.close();
        return count;
    }

    @Override
    public com.selnotia.biff.CellRange2 getMergeRange(int i) {
        Collections.RecordIterator it = mergeIndex.iterate(MergedRange.KEY);
        for (int k = 0; it.hasNext(); k++) {
            Object range = it.next();
            if (k == i) {
                it.close();
                return (com.selnotia.biff.CellRange2) range;
            }
        }
        it.close();
        return null;
    }

    /** A merged area read from a file. */
    @Override
    public void addMerge(com.selnotia.biff.CellRange2 range) {
        mergeCells(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false);
    }

    /** The copy of cells of a sheet of the model (the most specific of the copyRange the sheet has). */
    public void copyRange(CellRect src, SheetModel srcSheet, CellRect dst, SheetModel dstSheet, short how, boolean hRange,
            short type, boolean linked) throws BookException {
        copyRange((RangeArea2) src, (Sheet) srcSheet, (RangeArea2) dst, (Sheet) dstSheet, how, hRange, type, linked);
    }

    @Override
    protected com.selnotia.biff.TableList newTableList() {
        return new TableList();
    }

    @Override
    public TableList getTables() {
        return (TableList) super.getTables();
    }

    /** The layers of the sheet's drawing, one for each view of the book. */
    public int getDrawingCount() {
        return drawings.count();
    }

    public Drawing getDrawing(int i) {
        return drawings.itemAt(i);
    }

    /** Shows the changes of a layer; with clipboard the layer of a copy on the clipboard. */
    public void updateDrawing(Drawing drawing, boolean clipboard) {
        if (drawing != null && drawing.needsRequeue()) {
            drawing.fireChanged();
            drawing.clearModified();
        }
    }

    /** The sheet has an auto filter. */
    public boolean hasFilter() {
        return hasAutoFilter();
    }

    public com.selnotia.sheet.filter.AutoFilterImpl getFilter() {
        return getAutoFilter();
    }

    /** The rows first..last are laid out and drawn again. */
    public void invalidateRows(int first, int last) {
        setRangeFlags(first, last, false, false);
    }

    private final com.selnotia.graphics.DrawingList shapeViews = new com.selnotia.graphics.DrawingList();

    /** The views of the sheet's drawn objects the views of the book show. */
    public com.selnotia.graphics.DrawingList getDrawings() {
        return shapeViews;
    }

    /** The sheet is about to be deleted: its drawing layers leave their containers. */
    public void prepareDelete() {
        for (int i = 0; i < drawings.count(); i++)
            if (drawings.itemAt(i) != null)
                drawings.itemAt(i).markRemoved();
        if (hasDrawing())
            getPrimaryDrawing().markRemoved();
    }

    /** The sheet's code name is name (case aside). */
    public boolean isCodeName(String name) {
        return codeName != null && codeName.equalsIgnoreCase(name);
    }

    /** The view settings of the sheet in a view of the book, made when first asked for; null asks for the default view's. */
    public SheetView getView(BookView view) {
        if (view == null)
            return getDefaultView();
        SheetView v = viewTable.get(view.getId());
        if (v == null) {
            attachView(view);
            v = viewTable.get(view.getId());
        }
        return v;
    }

    /**
     * The view the file readers and writers take the sheet's window settings from: the sheet's view
     * in the first view of the book that has one (the one the engine sets), else the default view.
     */
    @Override
    public SheetView getView(com.selnotia.biff.WorkbookModel window) {
        for (int i = 0; i < book.getViewCount(); i++) {
            SheetView v = book.getView(i) != null ? viewTable.get(book.getView(i).getId()) : null;
            if (v != null)
                return v;
        }
        return getDefaultView();
    }

    /** Takes the settings of the sheet's view in another book (a copy of the sheet's view). */
    public void applyView(SheetView view, BookCopyOptions options) {
        SheetView mine = getDefaultView();
        if (view != null && mine != null)
            mine.inheritFrom(view);
    }

    /** The row and column indexes of the sheet, as the book resets them when it drops unused things. */
    public final LineIndex rowIndex = new LineIndex(true);
    public final LineIndex columnIndex = new LineIndex(false);

    /** The place the row or column settings of the sheet were last looked up at. */
    public final class LineIndex {
        private final boolean rows;

        LineIndex(boolean rows) {
            this.rows = rows;
        }

        /**
         * Looks up from the first row or column again; lines without a format (made before the
         * book had its formats) take the book's default.
         */
        public void reset() {
            (rows ? rowInfos : colInfos).fillFormat(book.getDefaultCellFormat());
            if (rows)
                rowInfos.first();
            else
                colInfos.first();
        }
    }

    /**
     * Marks what the sheet uses before the book drops what nothing uses: its cells' formats and
     * formulas, its lines' formats, its shapes, pivot ranges and bindings.
     */
    public void markUsed(boolean updateNames, boolean markFormulas, boolean includeHidden, short mode) {
        markAllUsed();
    }

    /** Drops the storage the sheet no longer needs: empty rows at its end, spare room in rows. */
    public void compact() {
        shrink();
        cellStoreFactory.trim();
    }

    /** A hyperlink read from a file joins the sheet's links (one store: the model's). */
    @Override
    public void addHyperlink(com.selnotia.merge.HyperLinkUtil link) {
        if (link instanceof Hyperlink) {
            hyperlinks.add((Object) link);
            return;
        }
        com.selnotia.biff.CellRange2 r = link.getRange();
        Hyperlink h = new Hyperlink(this, r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), link.getId(),
                link.getName(), null);
        h.setShowString(link.getShowString());
        h.setToolTip(link.getTitle());
        hyperlinks.add((Object) h);
    }

    /** Places the pivot table at the first cell of the first of the ranges (the selection). */
    public void addPivotTable(com.selnotia.pivot.PivotTable table, RangeArea2[] ranges) {
        if (ranges != null && ranges.length > 0)
            table.setTarget(this, ranges[0].getFirstRow(), ranges[0].getFirstCol());
    }

    public void addPivotTable(com.selnotia.pivot.PivotTable table, int row, int col) {
        table.setTarget(this, row, col);
    }

    /** The handle of the pivot table whose range holds the cell, or null. */
    public com.selnotia.pivot.PivotHandle findPivotAt(int row, int col) {
        for (int i = 0; i < getPivotRangeCount(); i++) {
            com.selnotia.pivot.PivotHandle h = getPivotRange(i);
            CellRect r = h.getLocation();
            if (r != null && r.contains(row, col))
                return h;
        }
        return null;
    }

    /** The pivot table whose range holds the cell, or null. */
    public com.selnotia.pivot.PivotTable getPivotTable(int row, int col) {
        for (int i = 0; i < getPivotRangeCount(); i++) {
            CellRect r = getPivotRange(i).getLocation();
            if (r != null && r.contains(row, col))
                return com.selnotia.pivot.PivotTable.of(findPivotRange(i));
        }
        return null;
    }

    /** The number of the cell at row, col; with recalc, a formula's book is calculated first. */
    public double getNumber(int row, int col, boolean recalc) {
        return getCellNumber(row, col, recalc);
    }

    /** Sorts the rows (direct) or columns of the range by the first count keys (1-based, negative descending). */
    public void sort(int row1, int col1, int row2, int col2, boolean direct, int[] keys, int count) throws BookException {
        sortRange(row1, col1, row2, col2, direct, keys, count);
    }

    /** Enters the text into each cell of the range: as a formula or value (asFormula), else as plain text. */
    public void setCellText(String text, CellRange range, boolean asFormula, boolean asText) throws BookException {
        for (int r = range.getFirstRow(); r <= range.getLastRow(); r++)
            for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
                if (asFormula)
                    setFormula(r, c, text);
                else
                    setText(r, c, text);
            }
    }

    /** The view settings of the sheet in the view of the book at index (0 the default view). */
    public SheetView getViewSettings(int viewIndex) {
        BookView view = viewIndex > 0 && viewIndex < book.getViewCount() ? book.getView(viewIndex) : null;
        return view != null ? getView(view) : getDefaultView();
    }

    /** The text of the cell's formula or value as it is entered, read with the options. */
    public String getFormulaText(int row, int col, com.selnotia.util.ParseContext options) {
        ArrayFormula out = new ArrayFormula();
        getCellFormulaText(row, col, true, out);
        return out.toString();
    }

    public void clearConditionalFormats(RangeArea2[] ranges) {
        clearRanges(ranges);
    }

    /** Whether the headers of the sheet's columns and rows show. */
    public final LineHeader colHeader = new LineHeader();
    public final LineHeader rowHeader = new LineHeader();

    /** The header of the columns or rows of a sheet. */
    public static final class LineHeader {
        public boolean visible = true;
    }

    private boolean printFlag = true;

    /** The sheet is printed with the book. */
    public void setPrintFlag(boolean print) {
        printFlag = print;
    }

    public boolean isPrintFlag() {
        return printFlag;
    }

    /** Shows (true) or hides the sheet's tab. */
    public void setVisibleMode(boolean visible) throws BookException {
        setHiddenState((short) (visible ? 0 : 1));
    }

    /** The drawing layer of the book the sheet's drawings are made in. */
    public Workbook.Peer getPeer() {
        return book.getShapeView();
    }

    /** The conditional formats, as the file readers and writers see them: the range groups. */
    @Override
    public int getConditionalFormatCount() {
        return getRangeGroupCount();
    }

    @Override
    public com.selnotia.biff.ConditionalFormat getConditionalFormat(int i) {
        return getRangeGroup(i);
    }

    /** A conditional format read from a file becomes a range group of the sheet. */
    @Override
    public void addConditionalFormat(com.selnotia.biff.ConditionalFormat format) {
        RangeGroup group;
        if (format instanceof RangeGroup) {
            group = (RangeGroup) format;
        } else {
            group = newConditionalFormat();
            for (int i = 0; i < format.getConditionCount(); i++)
                group.addCondition(format.getCondition(i));
            for (int i = 0; i < format.getRangeCount(); i++)
                group.includeRange(format.getRangeAt(i), true);
            group.priority = format.priority;
        }
        rangeGroups.add((Object) group);
    }

    @Override
    public RangeGroup newConditionalFormat() {
        return new RangeGroup(this);
    }

    @Override
    public ConditionalFormat newFormatCondition() {
        return new ConditionalFormat(this);
    }

    // ---- Sheet's signatures: its RangeRef is the rectangle RangeArea2, its FormatCondition the
    // ---- sheet's ConditionalFormat, its RecordHandle a ShapeNode, its CellRecord a Cell

    public ConditionalFormat[] getConditionalFormats(RangeRef[] ranges) {
        return getConditionalFormats((RangeArea2[]) ranges);
    }

    public void setConditionalFormats(ConditionalFormat[] fc, RangeRef[] ranges) {
        setConditionalFormats(fc, (RangeArea2[]) ranges);
    }

    public void setConditionalFormats(com.selnotia.biff.FormatCondition[] fc, RangeRef[] ranges) {
        setConditionalFormats(ConditionalFormat.of(this, fc), (RangeArea2[]) ranges);
    }

    public void setConditionalFormats(com.selnotia.biff.FormatCondition[] fc, int row, int col) {
        setConditionalFormats(ConditionalFormat.of(this, fc), row, col);
    }

    public void removeGRObject(com.selnotia.biff.RecordHandle record) throws com.selnotia.util.XlsException {
        removeGRObject((ShapeNode) record);
    }

    public void copyRange(RangeRef fromRange, com.selnotia.Sheet fromSheet, RangeRef toRange, com.selnotia.Sheet toSheet,
            short flags, boolean doDel, short cellSources, boolean extra) throws com.selnotia.util.XlsException {
        copyRange((RangeArea2) fromRange, fromSheet, (RangeArea2) toRange, toSheet, flags, doDel, cellSources, extra);
    }

    public CellFormat getTmpFormat(com.selnotia.biff.CellRecord cell, int row, int col, int style) {
        return getTmpFormat((Cell) cell, row, col, style);
    }

    public com.selnotia.sheet.CellFormat getCellFormat(RangeRef range) throws BookException {
        return getCellFormat((RangeArea2) range);
    }

    public boolean adjustPasteRange(com.selnotia.biff.CellRange2 range) throws com.selnotia.biff.LockedRangeException {
        CellRect r = new CellRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
        boolean changed = adjustPasteRange(r);
        range.setRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
        return changed;
    }

    /**
     * Grows the row table to row + 1 entries, passing true to ensureSize.
     */
    void ensureRowCapacity(int row) {
        if (row >= cellStoreFactory.size())
            cellStoreFactory.ensureSize(row + 1, true);
    }

    void ensureRowCapacityFlag(int row, boolean flag) {
        if (row >= cellStoreFactory.size())
            cellStoreFactory.ensureSize(row + 1, flag);
    }

    void ensureCol(int level) {
        // Keeps the largest level seen so far. Smaller values are ignored.
        if (level > this.maxLevel)
            this.maxLevel = level;
    }

    boolean hasName(String s) {
        return getBook().getSheetNames().matches(sheetName,
                s);
    }

    boolean hasCodeName(String s) {
        return getBook().getSheetNames().matches(codeName,
                s);
    }

    void setSheetName(String s, boolean notify,
                      boolean relayout) {
        // Treats two nulls as equal and compares by value otherwise. Events and relayout happen
        // only when the name actually changes. Relayout also needs notify.
        if ((sheetName == null) != (s == null)
                || s != null && !s.equals(sheetName)) {
            // The charts' series keep their formulas as text: read into tokens under the old name,
            // they are written back under the new one, as the cells' formulas show it.
            java.util.Map<com.selnotia.biff.Book, com.selnotia.formula.AddinState[]> charts = new java.util.LinkedHashMap<>();
            for (int i = 0; sheetName != null && book != null && i < book.getSheetCount(); i++)
                for (com.selnotia.biff.Book chart : com.selnotia.biff.BiffBook.chartsOf(book.getSheet(i)))
                    charts.put(chart, chart.getSeriesWriter().readRefs());
            sheetName = s;
            charts.forEach((chart, refs) -> chart.getSeriesWriter().writeRefs(refs));
            if (notify) {
                this.book.setCalcFlag(false);
                if (sheetIndex >= 0)
                    this.book.fireCellEvent(4, 32, sheetIndex,
                            1073741823, 32767, sheetIndex, -2,
                            -2);
                if (relayout) {
                    flushLayout();
                    updateLayout();
                }
            }
        }
    }

    /**
     * Combines the row format rowFormat with the column format colFormat. An unused column format yields the row
     * format. An unused row format, or one equal to colFormat, yields the column format. Otherwise a
     * clone of colFormat takes in rowFormat, and the pooled result of addFormat is returned.
     */
    CellFormat mergeFormat(CellFormat rowFormat, CellFormat colFormat) {
        if (colFormat != book.getDefaultCellFormat()) {
            if (rowFormat != book.getDefaultCellFormat() &&
                    rowFormat != colFormat) {
                CellFormat merged = colFormat.clone(book.getFormatPool());
                merged.merge(rowFormat);
                colFormat = book.addFormat(merged);
            }
        } else
            colFormat = rowFormat;
        return colFormat;
    }

    CellFormat findRecord(int row, int col) {
        return mergeFormat(rowInfos.get(row).getFormat(), colInfos.get(col).getFormat());
    }

    /**
     * Returns the cell at row, col and creates the row if needed. An existing cell is replaced
     * when the factory does not accept it, or when it is shared and replaceShared is set. The new
     * cell keeps the old cell's format and marked flag. A brand-new cell takes the row/column
     * format when useLineFormat is set, else the workbook's unused format.
     */
    public Cell getOrCreateCell(int row, int col, boolean replaceShared,
                                boolean useLineFormat, boolean updateMerged,
                                Cell.Factory factory) {
        RowBlock rowBlock = ensureRow(row);
        Cell cell = rowBlock.getCell(col);
        Cell previous = cell;
        activeCell = null;
        ChangeStamp stamp = book.cellStamp;
        // The font stamp advances when the existing cell's stamp, or the current level if there is
        // no cell, is at most 1.
        if ((cell == null ? stamp.level : cell.getStamp()) <= 1)
            stamp.advance();
        if (cell != null && replaceShared
                && cell.isShared()) {
            // The shared cell is kept in activeCell so that below its slot is cleared with
            // setCell(col, null) instead of releaseCell.
            activeCell = cell;
            cell = null;
        }
        if (cell == null || !factory.accepts(cell)) {
            cell = factory.create(this, previous == null ? (useLineFormat ? findRecord(row, col) : book.getDefaultCellFormat()) : previous.getFormat(), row, col);
            if (previous != null) {
                if (activeCell != null)
                    rowBlock.setCell(col, null);
                else
                    rowBlock.releaseCell(col);
                updateLayout();
            } else
                rowBlock.insertCell(col);
            rowBlock.setCell(col, cell);
        }
        cell.setStamp(stamp.current());
        if (updateMerged)
            updateMergedCell(row, col, cell);
        if (previous != null && previous.isMarked())
            cell.setMarked(true);
        recalcAll();
        return cell;
    }

    /** A copy of the cell (content and format) apart from the sheet, made as getCellWithDefault makes cells. */
    private Cell keepCopy(Cell cell, int row, int col) {
        Cell copy = copyMarker.create(this, cell.getFormat(), row, col);
        copy.copyFrom(cell);
        return copy;
    }

    /** The cell at row, col, made when there is none, as getCellWithDefault. */
    public Cell getOrCreateCell(int row, int col, boolean replaceShared, boolean useLineFormat, boolean updateMerged) {
        return getCellWithDefault(row, col, replaceShared, useLineFormat, updateMerged);
    }

    public Cell getCellWithDefault(int row, int col,
                                   boolean replaceShared, boolean useLineFormat,
                                   boolean updateMerged) {
        return getOrCreateCell(row, col, replaceShared, useLineFormat,
                updateMerged, copyMarker);
    }

    public Cell createCell(int row, int col, boolean replaceShared,
                           boolean useLineFormat,
                           boolean updateMerged) {
        return getOrCreateCell(row, col, replaceShared, useLineFormat,
                updateMerged,
                book.getCalcEngine().getCellFactory());
    }

    private void updateMergedCell(int row, int col,
                                  Cell cell) {
        int first = row;
        int last = row;
        // A merged cell widens the refreshed rows down to the last row of its merged area.
        if (cell.format.merged) {
            CellRect merged = getMergedCell(row, col);
            last = merged.getLastRow();
        }
        setRangeFlags(first, last, false, true);
    }

    /**
     * Always returns the same cleared instance, so a caller must not hold the result across
     * another call.
     */
    CellRefResult newValueHolder() {
        if (lastFormula == null)
            lastFormula = new CellRefResult();
        lastFormula.clear();
        return lastFormula;
    }

    void deleteColumn(int col, boolean refresh) {
        colInfos.delete(col);
        if (refresh)
            refreshAll(false, false);
    }

    void deleteRow(int row, boolean refresh) {
        rowInfos.delete(row);
        if (refresh)
            refreshAll(false, false);
    }

    public void resetCalcFlag() {
        book.setCalcFlag(false);
    }

    public void refreshAll(boolean extended,
                           boolean expand) {
        refreshRowRange(extended, expand, true);
    }

    /**
     * Fires for all rows and columns of this sheet, and only when sheetIndex is non-negative.
     * extended adds bit 8 to the event and sets flags to 128.
     */
    void refreshRowRange(boolean extended,
                         boolean expand,
                         boolean resetCalc) {
        if (expand)
            expandDirtyRange(0, 1073741823);
        if (resetCalc)
            book.setCalcFlag(false);
        int event = 4;
        int flags = 0;
        if (extended) {
            event |= 8;
            flags = 128;
        }
        if (sheetIndex >= 0)
            book.fireCellEvent(event, flags, sheetIndex,
                    1073741823, 32767, sheetIndex, -2,
                    -2);
    }

    /**
     * The two bounds may come in either order and are swapped first. defaultRowHeight holds the
     * low end of the dirty row range and dataVersion the high end, and the range only ever widens.
     * After resetDirtyRange, expandDirtyRange(5, 3) gives 3..5.
     */
    void expandDirtyRange(int low, int high) {
        if (low > high) {
            int swap = low;
            low = high;
            high = swap;
        }
        if (low < defaultRowHeight)
            defaultRowHeight = low;
        if (high > dataVersion)
            dataVersion = high;
        // the rows the engine fits to their content before it reads a height (until a view fits them)
        dirtyRowStart = Math.min(dirtyRowStart, low);
        dirtyRowEnd = Math.max(dirtyRowEnd, high);
    }

    void resetDirtyRange() {
        // Low at the maximum row value and high at 0 mark the range as empty, so the next
        // expandDirtyRange sets both ends.
        defaultRowHeight = 1073741823;
        dataVersion = 0;
    }

    void notifyRange(int row, int col) {
        book.getCalcEngine().rangeChanged(this, row, col);
    }

    void setColumnFormat(int first, int last, boolean flag, int size,
                         CellFormat format, int options, boolean apply,
                         boolean update) throws BookException {
        book.setCalcFlag(false);
        colInfos.setFormat(first, last, format != null && format != book.getDefaultCellFormat(), size > 0, size,
                format, options, update, apply);
    }

    public void setColWidth(int fc, int lc, int size,
                            boolean bDef) throws BookException {
        // The size change sits inside a workbook batch and a suspended layout, so the refresh and
        // the layout update happen once for the whole range.
        book.beginBatch();
        suspendLayout(false, true, 0, fc);
        colInfos.setSize(fc, lc, size, bDef, false);
        refreshAll(false, true);
        resumeLayout(false, true, 0, fc);
        book.endBatch();
    }

    public void hideColumn(int col) throws CellRangeException {
        suspendLayout(false, true, 0, 0);
        colInfos.setDefault(col, false);
        refreshAll(false, true);
        resumeLayout(false, true, 0, 0);
    }

    public void setColHidden(int i, int j, boolean flag) throws BookException {
        suspendLayout(false, true, 0, i);
        colInfos.setHidden(i, j, flag);
        refreshAll(false, true);
        resumeLayout(false, true, 0, i);
    }

    public void setRowFormat(int first, int last, boolean flag,
                             boolean flag2, int size,
                             CellFormat format, int options,
                             boolean apply,
                             boolean update) throws BookException {
        book.setCalcFlag(false);
        rowInfos.setFormat(first, last, flag, flag2, size, format,
                options, apply, update);
    }

    public void setRowHeight(int first, int last,
                             int size, boolean isDefault,
                             boolean expand) throws BookException {
        book.beginBatch();
        suspendLayout(true, false, first, 0);
        rowInfos.setSize(first, last, size, isDefault, expand);
        refreshAll(false, expand);
        resumeLayout(true, false, first, 0);
        book.endBatch();
    }

    void deleteRowAt(int row, boolean expand)
            throws CellRangeException {
        suspendLayout(true, false, 0, 0);
        rowInfos.setDefault(row, expand);
        refreshAll(false, expand);
        resumeLayout(true, false, 0, 0);
    }

    public void setRowHiddenChecked(int first, int last,
                                    boolean hidden)
            throws BookException {
        // Unhiding rows is skipped entirely while the sheet's charts are active. Hiding always
        // goes through.
        if (!hidden && hasCharts()
                && getCharts().isActive())
            return;
        setCellHiddenFlag(first, last, hidden);
    }

    public void setCellHiddenFlag(int first, int last,
                                  boolean hidden)
            throws BookException {
        suspendLayout(true, false, first, 0);
        rowInfos.setHidden(first, last, hidden);
        // The dirty row range is widened only when rows are shown again.
        refreshAll(false, !hidden);
        resumeLayout(true, false, first, 0);
        // SUBTOTAL(101 to 111) leaves the hidden rows out
        book.refreshFormulas();
    }

    boolean hasCell(int row, int col) {
        Cell cell = getCell(row, col);
        // A cell that exists but has no content counts as absent.
        return cell != null && cell.hasContent();
    }

    void refreshRowFlags(int row, boolean extended,
                         boolean expand) {
        setRangeFlags(row, row, extended, expand);
    }

    /**
     * Returns the anchor that applies at (row, col). An anchor that is not shared is copied. A
     * shared anchor whose range holds (row, col) on this sheet is returned unchanged. Otherwise
     * its range is clipped to sourceFormat and moved so that its top-left lands on (row, col),
     * keeping its size.
     */
    private CellAnchor resolveCellView(int row, int col, Cell cell, CloneSource copier) {
        CellAnchor anchor = cell.getAnchor();
        if (!anchor.isShared()) {
            return anchor.copy(copier);
        }
        int topRow = anchor.firstRow(), leftCol = anchor.firstCol(), bottomRow = anchor.lastRow(), rightCol = anchor.lastCol();
        if ((row < topRow) || (row > bottomRow) || (col < leftCol) || (col > rightCol) || (cell.sheet != this)) {
            if (topRow < sourceFormat.getRow1()) {
                topRow = sourceFormat.getRow1();
            }
            if (bottomRow > sourceFormat.getRow2()) {
                bottomRow = sourceFormat.getRow2();
            }
            if (leftCol < sourceFormat.getCol1()) {
                leftCol = sourceFormat.getCol1();
            }
            if (rightCol > sourceFormat.getCol2()) {
                rightCol = sourceFormat.getCol2();
            }
            int cr = cell.getRow(), cc = cell.getCol();
            // When the cell is not the top-left of the clipped range, the anchor is taken from the
            // cell at the same offset relative to (row, col).
            if ((cr != topRow) || (cc != leftCol)) {
                return getCell(row - (cr - topRow), col - (cc - leftCol)).getAnchor();
            }
            anchor = anchor.copy(copier);
            // Moves the range while keeping its size, then clips it to cachedRange. Example: rows
            // 5-9 moved to row 20 become 20-24, then are cut to cachedRange's rows.
            bottomRow = row + (bottomRow - topRow);
            rightCol = col + (rightCol - leftCol);
            topRow = row;
            leftCol = col;
            if (topRow < cachedRange.getRow1()) {
                topRow = cachedRange.getRow1();
            }
            if (bottomRow > cachedRange.getRow2()) {
                bottomRow = cachedRange.getRow2();
            }
            if (leftCol < cachedRange.getCol1()) {
                leftCol = cachedRange.getCol1();
            }
            if (rightCol > cachedRange.getCol2()) {
                rightCol = cachedRange.getCol2();
            }
            anchor.setRange(book.getFormulaContext(), topRow, leftCol, bottomRow, rightCol);
            return anchor;
        }
        return anchor;
    }

    /**
     * resolveCellView reads both of these for a shared anchor: sourceFormat clips the source range
     * and cachedRange clips the moved one.
     */

    /**
     * Creates the missing cells of the range (r1, c1)-(r2, c2) with the given format.
     */
    public void fillCellsWith(int r1, int c1, int r2, int c2, CellFormat format) {
        // Existing cells keep their format and style. Only null slots get a new cell with format
        // and the default style index.
        int fid = book.styleTable.defaultIndex();
        ensureRowCapacity(r2);
        for (int i = r1; i <= r2; i++) {
            RowBlock r = ensureRow(i);
            r.ensureCapacity(c2);

            Cell[] row = r.cells;
            for (int j = c1; j <= c2; j++) {
                Cell c = row[j];
                if (c == null) {
                    c = row[j] = new Cell(this, format);
                    c.setStyleIndex(fid);
                }
            }
        }
    }

    void clearCellAt(int row) {
        // Drops the whole row block. Rows past lastRowIndex are ignored.
        if (row <= getLastRowIndex() && getRowAt(row) != null) {
            setRowAt(row, (RowBlock) null);
        }
    }

    boolean hasCellBound(CellFormat format) {
        // colInfos must hold at least one entry. Returns true as soon as one column's format
        // differs from format.
        RowNode f = colInfos.getFirst();
        do {
            if (format != f.getFormat()) {
                return true;
            }
        } while ((f = f.next) != null);
        return false;
    }


    /**
     * Prepares a shift operation; {@link #runAutoTask} performs it.
     */
    public void beginAutoTask(int nr, int nt, int na, int ns, int dr, int dt, boolean remainingColumn, boolean remainingRow, boolean repeatParts, boolean autoExpand, int autoValidate) throws SheetStateException {
        // Replaces any pending operation without finishing it.
        layoutState = new ShiftOperation(nr, nt, na, ns, dr, dt, remainingColumn, remainingRow, repeatParts, autoExpand, autoValidate);
    }

    /**
     * Finishes and drops the pending shift operation.
     *
     * @see #runAutoTask
     */
    public void endAutoTask() {
        if (layoutState != null) {
            layoutState.reset();
            layoutState = null;
        }
    }

    /**
     * Prepares a shift operation and runs it at once.
     */
    public void startAutoTaskNow(int nr, int nt, int na, int ns, int dr, int dt, boolean remainingColumn, boolean remainingRow, boolean repeatParts, boolean autoExpand, int autoValidate) throws SheetException, SheetStateException, FormulaException {
        beginAutoTask(nr, nt, na, ns, dr, dt, remainingColumn, remainingRow, repeatParts, autoExpand, autoValidate);
        runAutoTask();
    }

    /**
     * Runs the pending shift operation.
     */
    public void runAutoTask() throws SheetException, SheetStateException, FormulaException {
        // Requires a prior beginAutoTask. If run() throws, endAutoTask is skipped and the
        // operation stays pending.
        layoutState.apply();
        endAutoTask();
    }

    /** Reads delimited text (CSV or tab separated) into the cells from pos on. */
    public void importText(CellPosition pos, CharReader reader, boolean emptyCells, boolean fmt) throws Exception {
        importCsv(new CellRect(pos.getRow(), pos.getCol(), com.selnotia.biff.CellRange2.MAX_ROW, com.selnotia.biff.CellRange2.MAX_COL),
                reader, emptyCells, fmt);
    }

    /* reads delimited text into the cells starting at the top-left corner of cr */
    void importCsv(CellRect cr, CharReader reader, boolean emptyCells, boolean fmt) throws Exception {
        // Reads the input twice, so reader must support reset(). A read of 0 means end of input,
        // which means a NUL character also ends it. CR, LF and CR LF each end one line.
        int c = '\t';
        char f;
        if ((f = book.csvSeparator) == 0) {
            // no delimiter set: use comma if commas outnumber tabs, else tab
            int quot = 0;
            reader.reset();
            int i = reader.read();
            while (i != 0) {
                while ((i != '\r') && (i != '\n')) {
                    if (i == c) {
                        quot++;
                    }
                    if (i == ',') {
                        quot--;
                    }
                    if ((i = reader.read()) == 0) {
                        break;
                    }
                }
                if ((i != '\r') && (i != '\n')) {
                    break;
                }
                f = (char) i;
                i = reader.read();
                if ((f == '\r') && (i == '\n')) {
                    i = reader.read();
                }
            }
            if (quot < 0) {
                c = (int) ',';
            }
        } else {
            c = f;
        }

        reader.reset();
        // This pass counts the lines and the field count of the widest line. Delimiters and line
        // breaks between double quotes are not counted, and quotes count as the reading pass
        // takes them. Example: three lines whose widest is a,"b,c",d have 3
        // fields, so starting at (2, 1) cr becomes (2, 1)-(4, 3).
        int rows = 0, wmax = 1;
        int i = reader.read();
        while (i != 0) {
            rows++;
            int w = 1, ins = 0;
            boolean open = true;
            do {
                boolean q = (i == '"') && ((ins != 0) || open);
                if (q) {
                    ins = (ins == 0 ? 1 : 0);
                }
                if (((i == '\n') || (i == '\r')) && (ins == 0)) {
                    break;
                }
                if ((i == c) && (ins == 0)) {
                    w++;
                }
                open = q || ((i == c) && (ins == 0));
            } while ((i = reader.read()) != 0);
            if (w > wmax) {
                wmax = w;
            }
            if ((i == '\n') || (i == '\r')) {
                f = (char) i;
                i = reader.read();
                if ((f == '\r') && (i == '\n')) {
                    i = reader.read();
                }
            }
        }
        cr.setRow2(cr.getRow1() + rows - 1);
        cr.setCol2(cr.getCol1() + wmax - 1);

        // Empty input leaves cr with row2 one less than row1 and touches no cells.
        if (rows != 0) {
            // These are the same row and column bounds that hasMergedCells uses. A larger import
            // throws code 28 before any cell is cleared.
            if ((cr.getRow2() > 0x3fffffff)
                    || (cr.getCol2() > 0x7fff)) {
                throwSXException((short) 28);
            }
            char[] cbuf = new char[0x8000];
            short[] fbuf = new short[1];
            clear(cr.getRow1(), cr.getCol1(), cr.getRow2(), cr.getCol2(), false, (short) 7, (fmt ? (short) 7 : (short) 6), emptyCells);
            boolean completed = false;

            Lexer lex = getEngine().getLexer();
            Workbook book = this.book;
            int o = book.styleTable.defaultIndex();
            // If anything below throws, completed stays false and the edit is cancelled through
            // book.cancelEdit(). The lexer is released in every case.
            try {
                reader.reset();
                ensureRowCapacity(cr.getRow2());

                int row = cr.getRow1();

                int f1 = reader.read();
                while (f1 != 0) {
                    int col, quot, s, c0;
                    RowBlock r = ensureRow(row);

                    col = cr.getCol1();
                    while ((f1 != 0) && (f1 != '\r') && (f1 != '\n')) {
                        quot = 0;
                        boolean canend = false;
                        s = 0;
                        c0 = 0;
                        // An opening or closing quote is dropped, and a doubled quote inside a
                        // quoted field keeps one quote. Example: "a""b" yields a"b. Delimiters and
                        // line breaks end a field only outside quotes. A field that does not start
                        // with a quote keeps its quotes as they are: 12" pizza.
                        for (; ; ) {
                            if ((f1 == '"') && ((quot != 0) || (s == 0) || canend)) {
                                quot = (quot == 0 ? 1 : 0);
                                canend = true;
                                c0++;
                            } else {
                                canend = false;
                                c0 = 0;
                            }
                            if (((f1 == '\r') || (f1 == '\n') || (f1 == c))
                                    && (quot == 0)) {
                                break;
                            }
                            // Resetting s keeps writes inside cbuf. A field longer than 0x7fff
                            // characters keeps only the characters read after the last reset.
                            if (s == 0x7fff) {
                                s = 0;
                            }
                            if (((quot != 0) && (c0 == 1)) || ((quot == 0) && (canend))) {
                                // skip the quote character
                            } else {
                                cbuf[s++] = (char) f1;
                            }
                            f1 = reader.read();
                            if (f1 == 0) {
                                break;
                            }
                        }
                        // An empty field creates no cell.
                        if (s != 0) {
                            // Text with a leading zero such as 007 is stored as text. So is any
                            // value whose number format has type 8, and any value that fails to
                            // parse.
                            boolean number = isNumericText(cbuf, s);
                            lex.setInput(cbuf, 0, s);
                            // fbuf[0] stays -1 unless the parser reports a format. fbuf is passed
                            // only when emptyCells is false.
                            fbuf[0] = -1;
                            Cell cell;
                            // With fmt, a new cell with the default format replaces whatever is at
                            // (row, col). Without it, the existing cell is reused.
                            if (fmt) {
                                r.ensureCapacity(cr.getCol2());
                                cell = new Cell(this, findRecord(row, col));
                                cell.setStyleIndex(o);

                                if (number
                                        || (cell.format.numberFormat.getType() == 8)
                                        || (!cell.parseValue(book.valueParser, lex, (emptyCells ? null : fbuf)))) {
                                    cell.setText(lex.toString());
                                }
                                r.setCell(col, cell);
                            } else {
                                cell = getOrCreateCell(row, col, false, true, false);

                                if (number
                                        || (cell.format.numberFormat.getType() == 8)
                                        || (!cell.parseValue(book.valueParser, lex, (emptyCells ? null : fbuf)))) {
                                    cell.setText(lex.toString());
                                }
                            }
                            // A format reported by the parser is applied to this one cell when it
                            // differs from the cell's current format.
                            if ((!emptyCells) && (fbuf[0] >= 0)) {
                                NumberFormat f2 = book.getNumberFormat(fbuf[0]);
                                if (f2 != cell.format.numberFormat) {
                                    setRangeFormat(
                                            new CellRect(row, col),
                                            f2);
                                }
                            }
                        }

                        if (f1 == c) {
                            col++;
                            f1 = reader.read();
                            continue;
                        }
                        break;
                    }

                    // Every row reached is reported, even one with no fields.
                    cellStoreFactory.compact(row);

                    if ((f1 != '\r') && (f1 != '\n')) {
                        break;
                    }
                    f = (char) f1;
                    f1 = reader.read();
                    if ((f == '\r') && (f1 == '\n')) {
                        f1 = reader.read();
                    }
                    row++;
                }
                completed = true;
            } finally {
                book.valueParser.release(lex);
                if (!completed) {
                    book.cancelEdit();
                }
            }
            super.shrink();
        }
    }

    // Called by importCsv to determine if a string is a number string with '0' in front
    private boolean isNumericText(char[] chars, int len) {
        // Returns true for text of two or more characters that starts with '0' and has only digits
        // from index 2 on. When the text is longer than two characters, a '.' or ',' at index 1
        // gives false. Examples: "007" and "01" give true, while "0.5", "7" and "0" give false.
        boolean ret = false;
        if (len > 1) {
            ret = chars[0] == '0';
            if (ret && (len > 2) && ((chars[1] == '.' || chars[1] == ','))) {
                ret = false;
            }
        }

        for (int j = 2; j < len; j++) {
            if ((chars[j] < '0') || (chars[j] > '9')) {
                ret = false;
            }
        }
        return ret;
    }

    public final Sheet2 getEngine() {
        return book.getEngine();
    }

    void removeRows(int first, int last) {
        // last is clamped to the last row. If first is greater than last, no row is reported.
        if (last > getLastRowIndex()) {
            last = getLastRowIndex();
        }
        for (int i = first; i <= last; ) {
            cellStoreFactory.compact(i++);
        }
        super.shrink();
    }

    /**
     * Sorts the half-open index range [mN, m) by compareCells and leaves the result in swap. idx
     * and swap trade roles at each level, so both must hold the same indexes over that range on
     * entry. On ties the left element is taken first, so the order of equal cells is kept.
     */
    private void mergeSortIndexes(final int[] idx, final int[] swap, int mN, int m) {
        int d = m - mN;

        // Runs shorter than 7 are insertion-sorted directly in swap.
        if (d < 7) { // insert sort
            for (int i = mN; i < m; i++) {
                for (int j = i; (j > mN) && (compareCells(swap[j - 1], swap[j]) > 0);
                     j--) {
                    // swap
                    int t = swap[j];
                    swap[j] = swap[j - 1];
                    swap[j - 1] = t;
                }
            }
        } else {
            int iMiddle = (mN + m) / 2;
            mergeSortIndexes(swap, idx, mN, iMiddle);
            mergeSortIndexes(swap, idx, iMiddle, m);

            // After the two recursive calls the sorted halves are in idx.
            if (compareCells(idx[iMiddle - 1], idx[iMiddle]) <= 0) {
                // both halves already in order: copy to target
                System.arraycopy(idx, mN, swap, mN, d);
                return;
            }

            // merge
            for (int i = mN, p = mN, q = iMiddle; i < m; i++) {
                if ((q < m) && ((p >= iMiddle) || (compareCells(idx[p], idx[q]) > 0))) {
                    swap[i] = idx[q++];
                } else {
                    swap[i] = idx[p++];
                }
            }
        }
    }

    void beginUpdate() {
        // Book update calls are skipped while the sheet is frozen.
        if (!frozen) {
            book.beginUpdate();
        }
    }

    void endUpdate() {
        if (!frozen) {
            book.endUpdate();
        }
    }

    void invalidateAll() {
        book.invalidate(32768);
    }

    void update() {
        if (!frozen) {
            book.update();
        }
    }

    void setExternalReference(String ref) throws BookException {
        ParsedReference
                s = book.getFormulaContext().parseReference(ref, this, 0, 0, false, book.getEngine().getOptions());
        // Accepts a single cell or a 1x1 area that names a sheet. Anything else goes to
        // throwBadArgument. On success, owner, firstRow and firstCol are taken from the reference.
        if (!s.isCell() && !(s.isArea() && (s.getRowCount() == 1) && (s.getColCount() == 1))
                || (s.getSheet() == null)) {
            throwBadArgument();
        } else {
            owner = s.getSheet();
            firstRow = s.getRow();
            firstCol = s.getCol();
        }
    }

    void clearExternalReference() {
        owner = null;
    }

    public CellRect getMergedCell(int row, int col) {
        return ((CellRect) mergeIndex.find(row, col,
                MergedRange.KEY));
    }

    public void mergeCells(int row1, int col1, int row2, int col2, boolean render) {

        // mark styles as merged
        for (int i = row1; i <= row2; i++) {
            for (int j = col1; j <= col2; j++) {
                Cell cell = getCell(i, j);
                // Missing cells are created so that every cell in the range gets the merged format
                // before MergeOperation runs.
                if (cell == null) {
                    cell = getOrCreateCell(i, j, false, true, false);
                }
                cell.format = book.formatPool.derive(cell.format, true);
            }
        }
        new MergeOperation(this, row1, col1, row2, col2).apply(this, false);
        if (render) {
            setRangeFlags(row1, row2, false, false);
        }
    }

    /**
     * Returns true if there is at least one merged cell anywhere in the
     * spreadsheet.
     */
    public boolean hasMergedCells() {
        // Covers the whole sheet: rows up to 0x3fffffff and columns up to 0x7fff.
        return isMergedIn(0, 0, 0x3fffffff, 0x7fff);
    }

    /**
     * Returns true if there is at least one merged cell in a given range of
     * cells, false otherwise.
     */
    public boolean isMergedIn(int startRow, int startCol, int endRow, int endCol) {
        return mergeIndex.findFirst(startRow, startCol,
                endRow, endCol,
                MergedRange.KEY) != null;
    }

    /**
     * Returns an iterator of merged cell ranges
     */
    public Collections.RecordIterator getMergedCellIterator() {
        return mergeIndex.iterate(MergedRange.KEY);
    }

    /**
     * Returns an iterator of the merged cell ranges within the given range
     */
    public Collections.RecordIterator getMergedCellsIn(int startRow, int startCol, int endRow, int endCol) {
        return mergeIndex.query(MergedRange.KEY,
                startRow, startCol, endRow, endCol);
    }

    /** The merged areas meeting the range, which a selection of it takes in whole (Selection.updateMergedAreas). */
    @Override
    public com.selnotia.draw.ShapeIndex.Cursor shapesInRange(int row1, int col1, int row2, int col2) {
        java.util.ArrayList<Object> found = new java.util.ArrayList<Object>();
        Collections.RecordIterator it = getMergedCellsIn(row1, col1, row2, col2);
        while (it.hasNext()) {
            final MergedRange merged = (MergedRange) it.next();
            found.add(new com.selnotia.biff.Shape() {
                public com.selnotia.picture.DrawObject getObject() {
                    return null;
                }

                public com.selnotia.biff.CellRange2 getCells() {
                    return merged;
                }
            });
        }
        it.close();
        return new com.selnotia.draw.ShapeIndex.Cursor(found);
    }

    /** The records of the range index (merged areas) within the given range. */
    public Collections.RecordIterator findRecords(int startRow, int startCol, int endRow, int endCol) {
        return getMergedCellsIn(startRow, startCol, endRow, endCol);
    }

    public Hyperlink addHyperlink(int r1, int c1, int r2, int c2, String url, int fileLinkType, String textMark, boolean overwrite, boolean updateRanges) throws BookException {
        FormulaWriter.checkRange(r1, c1, r2, c2);
        // fileLinkType must be in -1..5. Types 3 and 4 also need a URL that Hyperlink.resolveFile
        // resolves, or FormulaException BAD_LINK_TARGET is thrown.
        if ((fileLinkType < -1) || (fileLinkType > 5)) {
            throw new IllegalArgumentException();
        }
        if (!((fileLinkType == 3)
                || (fileLinkType == 4))
                || (Hyperlink.resolveFile(url) != null)) {
            Hyperlink h = new Hyperlink(
                    this, r1, c1, r2, c2, fileLinkType, url, textMark);
            // storeHyperlink stores the new link. With overwrite, renderHyperlinks then
            // gives the range the underlined link font.
            storeHyperlink(h, updateRanges);
            if (overwrite) {
                renderHyperlinks(r1, c1, r2, c2);
            }
            return h;
        }
        throw new FormulaException(ErrorCode.BAD_LINK_TARGET);
    }

    public Hyperlink addHyperlinkDefault(int r1, int c1, int r2, int c2, String url, int fileLinkType, String textMark) throws BookException {

        return addHyperlink(r1, c1, r2, c2, url, fileLinkType, textMark,
                true, false);
    }

    /**
     * Returns the number of hyperlinks on this sheet.
     */
    public int getHyperlinkCount() {

        return hyperlinks.size();
    }

    /**
     * Returns the hyperlink at the given index.
     */
    public Hyperlink getHyperlink(int index) {
        return getHyperlinkAt(index);
    }

    public Hyperlink getHyperlinkAt(int index) {
        return ((Hyperlink) hyperlinks.get(index));
    }

    /**
     * Gets all hyperlink records, or null if there are none
     */
    public HyperlinkRecord[] getHyperlinks() {
        HyperlinkRecord[] hr = null;
        int cnt = getHyperlinkCount();
        if (cnt > 0) {
            hr = new HyperlinkRecord[cnt];
            for (int i = 0; i < cnt; i++) {
                hr[i] = getHyperlinkAt(i).toRecord();
            }
        }
        return hr;
    }

    /**
     * Gets all hyperlinks which intersect this range (r1, c1)-(r2, c2)
     */
    public HyperlinkSet getHyperlinksIn(int r1, int c1, int r2, int c2) {

        return HyperlinkSet.of(this, r1, c1, r2, c2);
    }

    public HyperlinkSet getHyperlinksFor(RangeArea2 range) {
        return getHyperlinksIn(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
    }

    /**
     * Removes all hyperlinks that overlap the given range; with shiftCell the
     * parts outside the range are added again
     */
    private void reapplyHyperlinks(boolean shiftCell, final int minRow, final int minCol, final int maxRow, final int maxCol) {
        // Every link overlapping the range is removed. With shiftCell, the parts left after
        // subtracting the range come back as new links, and parts whose addition throws
        // BookException are lost. Without shiftCell, the link's style is applied to the sheet
        // again.
        Iterator iterator = Iterators.filter(hyperlinks.iterable(), new Iterators.Filter() {
            public boolean accept(Object o) {
                Hyperlink link = (Hyperlink) o;
                CellRect lcr = link.getRange();
                return (lcr.intersects(minRow, minCol, maxRow, maxCol));
            }
        }
        );
        CellRect r = new CellRect(minRow, minCol, maxRow, maxCol);
        while (iterator.hasNext()) {
            Hyperlink link = (Hyperlink) iterator.next();
            removeHyperlink(link);
            if (shiftCell) {
                RangeList rl = new RangeList(link.getRange());
                rl.subtract(r);
                int len = rl.size();
                for (int i = 0; i < len; i++) {
                    CellRect range = rl.get(i);
                    try {
                        Hyperlink part = addHyperlinkDefault(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), link.getAddress(), link.getType(), link.getTextMark());
                        // the part left is the link as it was: its shown text and screen tip too
                        part.setShowString(link.getShowString());
                        part.setToolTip(link.getToolTip());
                    } catch (BookException uns) {
                    }
                }
            } else {
                link.getStyle().apply(this, false);
            }
        }
    }

    public void reapplyHyperlinksAt(boolean shiftCell, RangeArea2 range) {
        reapplyHyperlinks(shiftCell, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
    }

    /**
     * Removes the hyperlink from this sheet
     */
    public void removeHyperlink(Hyperlink hl) {
        // Removing a link that is not in the list does nothing.
        int i = hyperlinks.indexOf(hl);
        if (i >= 0) {
            hyperlinks.remove(hl);
        }
    }

    /**
     * Stores the link. Every stored link overlapping its range is removed first, and those links'
     * cell styles are applied again, so a link added here never overlaps an earlier one.
     */
    private void storeHyperlink(final Hyperlink hl, boolean updateRanges) {
        Hyperlink h = hl;
        // With updateRanges, hl's range is joined with the ranges of links equal to it. When
        // normalizing merges any of them, hl itself is not stored. Ranges that were merged away
        // are cleared, and each remaining merged range is added as a new link with hl's address,
        // type and text mark. A range whose addition throws BookException is dropped.
        if (updateRanges) {
            Iterator iterator =
                    Iterators.filter(hyperlinks.iterable(), new Iterators.Filter() {
                        public boolean accept(Object o) {
                            Hyperlink h2 = (Hyperlink) o;
                            return hl.equals(h2);
                        }
                    }
                    );
            RangeList rl = new RangeList(hl.getRange());
            while (iterator.hasNext()) {
                Hyperlink h2 = (Hyperlink) iterator.next();
                rl.add(h2.getRange());
            }
            int cnt = rl.size();
            // dedup again
            RangeList normalized = (RangeList) rl.clone(new CloneSource());
            normalized.normalize();
            if (cnt != normalized.size()) {
                h = null;
                for (int i = 0; i < cnt; i++) {
                    CellRect
                            r = rl.get(i);
                    if (normalized.contains(r)) {
                        normalized.remove(r, true);
                    } else {
                        reapplyHyperlinksAt(false, r);
                    }
                }
                cnt = normalized.size();
                for (int i = 0; i < cnt; i++) {
                    CellRect range = normalized.get(i);
                    try {
                        addHyperlinkDefault(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), hl.getAddress(), hl.getType(), hl.getTextMark());
                    } catch (BookException uns) {
                    }
                }
            }
        }
        if (h != null) {
            reapplyHyperlinksAt(false, h.getRange());
            hyperlinks.add((Object) h);
        }
    }

    /**
     * Inserts a hyperlink into the sheet as-is.
     */
    public void insertHyperlink(Hyperlink h) {
        storeHyperlink(h, false);
    }

    private void renderHyperlinks(int r1, int c1, int r2, int c2) throws SheetException, SheetStateException, FormulaException, BookException {
        // The writer is built on the first call and reused afterwards.
        if (linkFormatWriter == null) {
            FontProperties pr = new FontProperties(book.getEngine());
            pr.setFont(book.getDefaultFont());
            Palette pal = book.getPalette();
            ColorRecord color = new ColorRecord(pal.nearestIndex(pal.getColor(64), 8));
            pr.setColor(color);
            pr.underline = true;

            linkFormatWriter = new RangeFormatWriter(book);
            linkFormatWriter.setOverwrite(false);
            linkFormatWriter.setFont(pr);
        }
        linkFormatWriter.apply(this, r1, c1, r2, c2);
    }

    /**
     * Sets the sizing parameters used to convert between coordinates.
     */
    public void setSizingInfo(int fontSize, int colCount, int colDefault) {
        // These values feed toPixels.
        this.defaultFontSize = fontSize;
        this.colCount = colCount;
        this.defaultColWidth2 = colDefault;
    }

    // calls may nest; only the outermost pair shifts the merged ranges
    void suspendLayout(boolean row, boolean col, int insr, int insc) throws SheetStateException {
        // Inactive ranges are skipped, and so are ranges fixed in the direction being shifted.
        // Each call must be matched by one resumeLayout, which decrements activeIndex.
        if (activeIndex == 0) {
            Collections.RecordIterator i = mergeIndex.query(null, insr, insc,
                    1073741824, 32768);
            while (i.hasNext()) {
                MergedRange b = (MergedRange) i.next();
                if (b.isActive() && (((row) && !b.isAnchored(false)) || ((col) && !b.isAnchored(true)))) {
                    b.beginShift(row, col, insr, insc);
                }
            }
            i.close();
        }
        activeIndex++;
    }

    void resumeLayout(boolean row, boolean col, int inssr, int insc) {
        // Only the outermost resume finishes the shift. Each range is removed and reinserted so
        // that the index holds it at its shifted position.
        if (activeIndex == 1) {
            Collections.RecordIterator indexIterator =
                    mergeIndex.query(null, inssr, insc,
                             1073741823, 32767);
            while (indexIterator.hasNext()) {
                MergedRange b = (MergedRange) indexIterator.next();
                if (b.isActive() && ((row) && !b.isAnchored(false) || ((col) && !b.isAnchored(true)))) {
                    mergeIndex.remove(b);
                    b.endShift(row, col, inssr, insc);
                    mergeIndex.add(b);
                }
            }
            indexIterator.close();
        }
        activeIndex--;
    }


    /**
     * The two directions are inverse factors, apart from rounding. Example: defaultFontSize 2048
     * and colCount 96 give (2048/256) / (96/1440) = 120, so horizontal 1 maps to 120 and vertical
     * 120 maps to 1. Adding 0.5 before truncating rounds halves up for non-negative values.
     */
    public long toPixels(long lcoord, boolean horizontal) {
        return horizontal ? (long) ((((double) defaultFontSize)
                / 256 / (((double) colCount) / 1440) * lcoord) + 0.5) : (long) ((((double) colCount) / 1440
                / (((double) defaultFontSize) / 256) * lcoord) + 0.5);
    }

    /**
     * Each seek overwrites index and offset on the shared HeaderInfoList, so both must be read before
     * the next seek. Offsets are narrowed to short.
     */
    public void setAnchorPosition(ChartAnchor coord, long x1, long y1, long x2, long y2) {
        rowInfos.seek(y1);
        coord.setRow1(rowInfos.index);
        coord.row1Offset = (short) rowInfos.offset;
        rowInfos.seek(y2);
        coord.setRow2(rowInfos.index);
        coord.row2Offset = (short) rowInfos.offset;
        colInfos.seek(x1);
        coord.setCol1(colInfos.index);
        coord.col1Offset = (short) colInfos.offset;
        colInfos.seek(x2);
        coord.setCol2(colInfos.index);
        coord.col2Offset = (short) colInfos.offset;
    }

    /* sets the anchor from values in units of 1/635, rounding */
    public void setAnchorPositionRounded(ChartAnchor coord, long x1, long y1, long x2, long y2) {
        // Each input is divided by 635 and rounded half up before seeking in twips. Example: 1270
        // gives 2 and 1588 gives 3.
        x1 = (long) (x1 / 635.0 + 0.5);
        x2 = (long) (x2 / 635.0 + 0.5);
        y1 = (long) (y1 / 635.0 + 0.5);
        y2 = (long) (y2 / 635.0 + 0.5);
        rowInfos.seekTwips(y1);
        coord.setRow1(rowInfos.index);
        coord.row1Offset = (short) rowInfos.offset;
        rowInfos.seekTwips(y2);
        coord.setRow2(rowInfos.index);
        coord.row2Offset = (short) rowInfos.offset;
        colInfos.seekTwips(x1);
        coord.setCol1(colInfos.index);
        coord.col1Offset = (short) colInfos.offset;
        colInfos.seekTwips(x2);
        coord.setCol2(colInfos.index);
        coord.col2Offset = (short) colInfos.offset;
    }

    public Shape getPicture(int index) {
        return (Shape) cellIndex.get(index);
    }

    public void refreshPictures() {
        if (hasDrawing()) {
            ShapeList shps = getShapes();
            for (int i = 0; i < shps.size(); i++) {
                Shape shp = shps.get(i);
                if (shp instanceof CellEditor2
                        ) {
                    ((CellEditor2
                            ) shp).refresh();
                }
            }
        }
    }

    public com.selnotia.sheet.CellFormat getCellFormat(int r1, int c1, int r2, int c2) throws BookException {
        return getCellFormat(new CellRect(r1, c1, r2, c2));
    }

    public com.selnotia.sheet.CellFormat getCellFormat(RangeArea2 cr) throws BookException {
        return book.getCellFormat(sheetIndex, cr.getRow1(), cr.getCol1(), sheetIndex, cr.getRow2(), cr.getCol2());
    }

    /** The chart of a chart sheet, by its handle; null for a worksheet or a chart sheet without one. */
    @Override
    public ChartObject getChart() {
        WorkSheet chart = getChartSheetChart();
        return chart != null ? (ChartObject) chart.handle.getObject() : null;
    }

    /**
     * Gets the chart of this chart sheet, or null if the sheet is not a chart
     * sheet or has no drawing.
     */
    public WorkSheet getChartSheetChart() {
        if (isChartSheet() && hasDrawing()) {
            try {
                // Any exception while fetching or casting the first shape yields null.
                return (WorkSheet) (getShapes().get(0));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public void addPivotSheet(com.selnotia.pivot.SheetImpl p) {
        pivotRanges.add((Object) p);
    }


    /** A new, empty pivot table of the sheet (one of its tables), which a reader then fills. */
    public com.selnotia.pivot.SheetImpl createPivotRange() {
        com.selnotia.pivot.SheetImpl table = new com.selnotia.pivot.SheetImpl(book, this);
        addPivotSheet(table);
        return table;
    }

    /** Adds a validation rule a reader built to the sheet's rules. */
    public void addDataValidation(DataValidation validation) {
        addValidation(validation);
    }

    // ---- the names the SpreadsheetML and package readers use

    public void addPivotTable(DataValidation validation) {
        addDataValidation(validation);
    }

    public int setFormula2(int row, int col, CellAnchor formula) throws BookException {
        return setFormulaValue(row, col, formula);
    }

    public void setDefaultColWidth(int width) {
        setDefaultColWidthRaw(width);
    }

    /**
     * Sets lines of rows as a file gives them: their height in twips unless it is the default, their
     * format unless it is the book's default, their outline level, and whether they are hidden or
     * the end of a collapsed group.
     */
    public void setRowHeight(int first, int last, boolean autoHeight, boolean isDefault, int height, CellFormat format,
            int level, boolean collapsed, boolean hidden) {
        rowInfos.setFormat(first, last, format != null && format != book.getDefaultCellFormat(), !isDefault, height,
                format, level, hidden, collapsed);
        // rows the file has follow their content keep doing so
        if (autoHeight && !isDefault)
            rowInfos.setSize(first, last, height, false, true);
    }

    public Hyperlink addHyperlink(int r1, int c1, int r2, int c2, String url, int linkType, String textMark) throws BookException {
        return addHyperlinkDefault(r1, c1, r2, c2, url, linkType, textMark);
    }

    public void removePivotSheet(com.selnotia.pivot.SheetImpl p) {
        pivotRanges.remove(p);
    }

    public com.selnotia.pivot.SheetImpl findPivotRange(int index) {
        return (com.selnotia.pivot.SheetImpl) pivotRanges.get(index);
    }

    /** The pivot table of the sheet whose range holds the first cell of range (the last one added wins), or null. */
    public com.selnotia.pivot.SheetImpl findRangeFor(RangeArea2 range) {
        for (int i = getPivotRangeCount(); --i >= 0;) {
            com.selnotia.pivot.SheetImpl table = findPivotRange(i);
            if (table.hasRangeAt(range.getFirstRow(), range.getFirstCol()))
                return table;
        }
        return null;
    }


    public com.selnotia.pivot.PivotHandle getPivotRange(int index) {
        return findPivotRange(index).getRenderState();
    }

    public int getPivotRangeCount() {
        return pivotRanges.size();
    }


    public void editCopy(int row1,
                         int col1,
                         int row2,
                         int col2)
            throws RangeException {
        com.selnotia.util.Collections.RecordIterator ranges
                = mergeIndex.query(null, row1, col1, row2, col2);
        book.beginBatch();
        MergedRange.Change change = MergedRange.Change.forCopy(this, row1, col1, row2, col2);
        for (; ranges.hasNext(); ) {
            MergedRange range = (MergedRange) ranges.next();
            // Merged ranges wholly inside the copied block are copied only if they support the
            // copy. Ranges that merely overlap it are told about the change through applyOutside.
            if (range.isWithin(row1, col1, row2, col2)) {
                if (range.hasMode((short) 7))
                    range.copyTo(change);
            } else {
                range.markRemoved(change);
            }
        }
        book.editState.clipboard.setCopied(this, row1, col1, row2, col2);
        book.endBatch();
        ranges.close();
    }

    public void editCut(int row1,
                        int col1,
                        int row2,
                        int col2)
            throws RangeException, com.selnotia.base.EditException {
        com.selnotia.util.Collections.RecordIterator ranges
                = mergeIndex.query(null, row1, col1, row2, col2);
        book.beginBatch();
        try {
            // The lock check runs before any merged range is cut, so a locked cell throws before
            // anything is changed.
            checkLocked(row1, col1, row2, col2, (short) 15);
            MergedRange.Change change = MergedRange.Change.forCut(this, row1, col1, row2, col2);
            for (; ranges.hasNext(); ) {
                MergedRange range = (MergedRange) ranges.next();
                // Only movable ranges wholly inside the block go with the cut. Ranges that merely
                // overlap it get applyOutside.
                if (range.isWithin(row1, col1, row2, col2)) {
                    if (range.isMovable())
                        range.cutTo(change);
                } else {
                    range.markRemoved(change);
                }
            }
            book.editState.clipboard.setCut(this, row1, col1, row2, col2);
        } finally {
            book.endBatch();
            ranges.close();
        }
    }

    public void editPaste(int row1,
                          int col1,
                          int row2,
                          int col2,
                          boolean clearAfterPaste)
            throws ProtectionException, RangeException, InvalidArgumentException, com.selnotia.base.EditException {
        book.beginBatch();
        Clipboard.Content clip = book.editState.clipboard;
        boolean handled = false;
        com.selnotia.util.Collections.RecordIterator handlers =
                clipMergeIndex.query(
                        null,
                        clip.getFirstRow(),
                        clip.getFirstCol(),
                        clip.getLastRow(),
                        clip.getLastCol()
                );
        // Handlers are asked in index order, and the first one that returns true ends the loop.
        // When a handler takes the paste, the default copy or move is skipped, but the clipboard
        // is still cleared according to its mode.
        for (; !handled && handlers.hasNext(); ) {
            PasteHandler handler = (PasteHandler) handlers.next();
            handled = handler.paste(row1, col1, row2, col2, clearAfterPaste);
        }
        handlers.close();
        // Mode 1 copies and clears the clipboard only when clearAfterPaste ends up true. Mode 2
        // moves the cells and always clears it. Any other mode, including an empty clipboard,
        // throws.
        switch (clip.getMode()) {
            case 1:
                if (!handled) {
                    if (!clearAfterPaste
                            && clip.getSheet() == this) {
                        // This overwrites the shared selection field with the paste target.
                        selection.set(row1, col1, row2, col2);
                        if (!selection.overlaps(
                                clip.getFirstRow(),
                                clip.getFirstCol(),
                                clip.getLastRow(),
                                clip.getLastCol()))
                            clearAfterPaste = selection.covers(
                                    clip.getFirstRow(),
                                    clip.getFirstCol(),
                                    clip.getLastRow(),
                                    clip.getLastCol()
                            );
                    }
                    setRange(
                            row1,
                            col1,
                            row2,
                            col2,
                            clip.getSheet(),
                            clip.getFirstRow(),
                            clip.getFirstCol(),
                            clip.getLastRow(),
                            clip.getLastCol(),
                            true,
                            (short) 7,
                            false,
                            true
                    );
                }
                if (clearAfterPaste)
                    clip.clear();
                break;

            case 2:
                if (!handled) {
                    // On the same sheet the cells are moved by the offset between target and
                    // source. Locks are checked over the full target block first, so a locked cell
                    // aborts the move before it starts.
                    if (clip.getSheet() == this) {
                        checkLocked(
                                row1,
                                col1,
                                (row1 + clip.getRowCount()) - 1,
                                (col1 + clip.getColCount()) - 1,
                                (short) 15
                        );
                        startAutoTaskNow(
                                clip.getFirstRow(),
                                clip.getFirstCol(),
                                clip.getLastRow(),
                                clip.getLastCol(),
                                row1 - clip.getFirstRow(),
                                col1 - clip.getFirstCol(),
                                false,
                                false,
                                true,
                                true,
                                0
                        );
                    } else {
                        // For a paste from another sheet the target keeps the clipboard's size.
                        // For example, clipboard rows 5..9 pasted at row1 = 20 give lastRow = 24.
                        // The bound check runs before anything is copied, so an oversized paste
                        // changes nothing.
                        int lastRow = (row1 + clip.getLastRow()) - clip.getFirstRow();
                        int lastCol = (col1 + clip.getLastCol()) - clip.getFirstCol();
                        if (lastRow > 1073741823
                                || lastCol > 32767)
                            throw new RangeException(
                                    RangeException.TOO_LARGE);
                        setRange(
                                row1,
                                col1,
                                lastRow,
                                lastCol,
                                clip.getSheet(),
                                clip.getFirstRow(),
                                clip.getFirstCol(),
                                clip.getLastRow(),
                                clip.getLastCol(),
                                false,
                                (short) 7,
                                true,
                                true
                        );
                        // Cells are copied into place before the source cells are cleared, so the
                        // source is still readable during the copy.
                        clip.getSheet().clearCells(
                                clip.getFirstRow(),
                                clip.getFirstCol(),
                                clip.getLastRow(),
                                clip.getLastCol(),
                                false,
                                (short) 0,
                                (short) 7,
                                false,
                                true,
                                true,
                                true
                        );
                    }
                }
                clip.clear();
                break;

            default:
                throw new com.selnotia.base.UnexpectedStateException();
        }
        book.endBatch();
    }

    public void editPasteSpecial(int row1,
                                 int col1,
                                 int row2,
                                 int col2,
                                 short flags)
            throws ProtectionException, RangeException, InvalidArgumentException, com.selnotia.base.EditException {
        // Only the low three flag bits are accepted. Any other bit throws before the batch starts.
        if ((flags & ~7) != 0)
            throw new InvalidArgumentException(com.selnotia.base.BaseException.INVALID_ARGUMENT);
        book.beginBatch();
        Clipboard.Content clip = book.editState.clipboard;
        boolean handled = false;
        com.selnotia.util.Collections.RecordIterator handlers =
                clipMergeIndex.query(
                        null,
                        clip.getFirstRow(),
                        clip.getFirstCol(),
                        clip.getLastRow(),
                        clip.getLastCol()
                );
        for (; !handled && handlers.hasNext(); ) {
            PasteHandler handler = (PasteHandler) handlers.next();
            handled = handler.pasteSpecial(row1, col1, row2, col2, flags);
        }
        handlers.close();
        // Paste special is only carried out for mode 1. Any other mode, including an empty
        // clipboard, throws.
        switch (clip.getMode()) {
            case 1:
                if (!handled)
                    setRange(
                            row1,
                            col1,
                            row2,
                            col2,
                            clip.getSheet(),
                            clip.getFirstRow(),
                            clip.getFirstCol(),
                            clip.getLastRow(),
                            clip.getLastCol(),
                            true,
                            flags,
                            false,
                            true
                    );
                book.endBatch();
                break;

            default:
                throw new com.selnotia.base.UnexpectedStateException();
        }
    }

    /**
     * Grows the paste area to a whole multiple of the clipboard size.
     */
    public boolean adjustPasteRange(CellRect area)
            throws RangeException {
        // Paste area sizing example: a 2x3 clipboard pasted into a 7x10 area in mode 1 gives rows
        // = 7 - 7 % 2 = 6 and cols = 10 - 10 % 3 = 9, so the area becomes 6x9 from its first cell.
        // An area smaller than the clipboard, or any area in mode 2, is set to exactly the
        // clipboard size. Returns false when the clipboard is empty or the area already matches
        // it.
        Clipboard.Content clip = book.editState.clipboard;
        if (clip.getMode() == 0)
            return false;
        int clipRows = clip.getLastRow() - clip.getFirstRow() + 1;
        int clipCols = clip.getLastCol() - clip.getFirstCol() + 1;
        if (area.getRowCount() == clipRows
                && area.getColCount() == clipCols)
            return false;
        int rows = clipRows;
        int cols = clipCols;
        if (clip.getMode() == 1
                && clipRows < area.getRowCount())
            rows = area.getRowCount() - (area.getRowCount() % clipRows);
        if (clip.getMode() == 1
                && clipCols < area.getColCount())
            cols = area.getColCount() - (area.getColCount() % clipCols);
        // The bounds allow a last row of at most 1073741823 and a last column of at most 32767.
        // Anything larger throws TOO_LARGE and leaves the area unchanged.
        if (area.getFirstRow() + rows <= 1073741824
                && area.getFirstCol() + cols <= 32768) {
            area.setLastRow(
                    (area.getFirstRow() + rows) - 1);
            area.setLastCol(
                    (area.getFirstCol() + cols) - 1);
            return true;
        } else {
            throw new RangeException(RangeException.TOO_LARGE);
        }
    }

    public boolean canEditPaste() {
        return book.editState.clipboard.getMode() != 0;
    }

    public boolean canEditPasteSpecial() {
        return book.editState.clipboard.getMode() == 1;
    }

    public void cancelClipboard() {
        book.editState.clipboard.clear();
    }


    SheetCalc buildRange(int row1, int col1, int row2, int col2) {
        // Moves the shared selection to the requested bounds, so every getRange call also changes
        // the selection.
        selection.set(row1, col1, row2, col2);
        return new SheetCalc(this, selection);
    }

    public RangeImpl getRange(int row1, int col1, int row2, int col2) {
        return new RangeImpl(this, row1, col1, row2, col2, buildRange(row1, col1, row2, col2).getGuardedView());
    }


    /** Takes the cells that hold no value (a format alone) out of the sheet. */
    public void dropBlankCells() {
        for (int row = 0; row <= getLastRowIndex(); row++) {
            RowBlock block = cellStoreFactory.get(row);
            if (block == null)
                continue;
            for (int col = block.getLastCol(); col >= 0; col--) {
                Cell cell = block.getCell(col);
                if (cell != null && !cell.hasContent())
                    block.removeCell(col);
            }
        }
    }

    /** The tables of the sheet as a structured reference looks them up. */
    public TableList getPivotFields() {
        return getTables();
    }

    /** Shows every row of the sheet again, with its formats and columns (no recalculation). */
    public void refresh() {
        refresh(0, Math.max(getLastRowIndex(), 0), true, true, false);
    }

    /** The sheet's auto filter to be put on a range (set on the copier). */
    public com.selnotia.sheet.filter.FilterCopier createFilterCopier() {
        return new com.selnotia.sheet.filter.FilterCopier(getFilterManager());
    }

    /**
     * Trims range to the cells in use on the sheet (with values only, values and formats
     * otherwise); a range outside them becomes empty.
     */
    public void trimRange(CellRect range, int valuesOnly) {
        CellRect used = new CellRect();
        computeBounds(used, valuesOnly != 0);
        range.set(Math.max(range.getFirstRow(), used.getFirstRow()), Math.max(range.getFirstCol(), used.getFirstCol()),
                Math.min(range.getLastRow(), used.getLastRow()), Math.min(range.getLastCol(), used.getLastCol()));
    }

    /** True when no cell of the range holds a value (an empty range is blank). */
    public boolean isBlank(CellRect range) {
        if (range.isEmpty())
            return true;
        int lastRow = Math.min(range.getLastRow(), getLastRowIndex());
        for (int r = range.getFirstRow(); r <= lastRow; r++)
            for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
                Cell cell = getCell(r, c);
                if (cell != null && !cell.isEmpty())
                    return false;
            }
        return true;
    }

    /**
     * True when the cell at pos and the cells around it hold no value: the cell stands in no list
     * of data, so a new table may be put there.
     */
    public boolean isNeighborhoodEmpty(CellPosition pos) {
        for (int r = Math.max(0, pos.getRow() - 1); r <= pos.getRow() + 1; r++)
            for (int c = Math.max(0, pos.getCol() - 1); c <= pos.getCol() + 1; c++) {
                Cell cell = getCell(r, c);
                if (cell != null && !cell.isEmpty())
                    return false;
            }
        return true;
    }

    public com.selnotia.sheet.filter.AutoFilterImpl getAutoFilter() {
        // the charts holder keeps the sheet's auto filter (SheetCharts), made when first asked for
        if (hasCharts()) {
            com.selnotia.sheet.filter.AutoFilterImpl filter = getFilterManager().getAutoFilter();
            // A filter with no entries is reported as no auto filter.
            if (filter.size() != 0)
                return filter;
        }
        return null;
    }

    /**
     * Makes range the range of the sheet's auto filter: the sheet's hidden _FilterDatabase name
     * refers to it; null takes the name away.
     */
    public void setFilterRange(com.selnotia.biff.CellRange2 range) {
        int index = getSheetNumber();
        if (range == null) {
            com.selnotia.biff.BookName name = book.findName("_FilterDatabase", index);
            if (name != null && name.getSheetIndex() == index)
                book.removeName(name);
            return;
        }
        StringBuilder ref = new StringBuilder();
        ref.append('\'').append(getName().replace("'", "''")).append("'!");
        appendCell(ref, range.getFirstRow(), range.getFirstCol());
        ref.append(':');
        appendCell(ref, range.getLastRow(), range.getLastCol());
        com.selnotia.biff.BookName name = book.defineName("_FilterDatabase", index,
                book.getTokenVisitor().parse(ref.toString(), this, 0, 0, 0, null));
        if (name != null) {
            name.hidden = true;
            name.builtIn = true;
        }
    }

    private static void appendCell(StringBuilder out, int row, int col) {
        out.append('$');
        StringBuilder letters = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        out.append(letters).append('$').append(row + 1);
    }

    public boolean hasAutoFilter() {
        return getAutoFilter() != null;
    }

    public boolean isFiltering() {
        return hasFilterManager() && getFilterManager().isFiltering();
    }

    public void showAllData()
            throws com.selnotia.base.EditException {
        if (hasFilterManager())
            getFilterManager().showAll(true);
    }


    public void applyAcrossRange(int row1,
                                 int col1,
                                 int row2,
                                 int col2)
            throws RangeException {
        applyToRange(new InputApplier(), row1, col1, row2, col2);
    }

    public void applyToRange(InputApplier applier,
                             int row1,
                             int col1,
                             int row2,
                             int col2)
            throws RangeException {
        applyToEachLayer(
                applier,
                MergedRange.Change.create(
                        (short) 6,
                        this,
                        row1,
                        col1,
                        row2,
                        col2
                )
        );
    }

    public void applyToEachLayer(InputApplier applier,
                                 MergedRange.Change change)
            throws RangeException {
        com.selnotia.util.Collections.RecordIterator ranges = mergeIndex.query(
                null,
                change.getFirstRow(),
                change.getFirstCol(),
                change.getLastRow(),
                change.getLastCol()
        );
        for (; ranges.hasNext(); ) {
            MergedRange range = (MergedRange) ranges.next();
            // A false result from the applier stops the walk. The iterator is closed in either
            // case.
            if (!applier.apply(range, change))
                break;
        }

        ranges.close();
    }


    public boolean isMatrixScriptInstance() {
        return matrixScriptInstance;
    }

    public void setIsMatrixScriptInstance(boolean flag) {
        matrixScriptInstance = flag;
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return !rowInfos.isSummaryAfter();
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return !colInfos.isSummaryAfter();
    }

    SheetView attachView(BookView view) {
        SheetView sheetView =
                new SheetView(this, view);
        // A new per-view sheet view starts from the default view's settings.
        sheetView.inheritFrom(getDefaultView());
        return viewTable.add(sheetView);
    }

    void detachView(BookView view) {
        viewTable.remove(viewTable.get(view.getId()));
    }

    SheetView getViewFor(BookView view) {
        return viewTable.get(view.getId());
    }


    SheetView getViewOrDefault(BookView view) {
        SheetView sheetView = viewTable.get(view.getId());
        // Falls back to the default view when this book view has no view of its own for the sheet.
        return sheetView != null ? sheetView : getDefaultView();
    }


    public RangeGroup getRangeGroup(int index) {
        return rangeGroups.getAt(index);
    }

    public void removeRangeGroup(RangeGroup group) {
        rangeGroups.remove(group);
    }

    /**
     * Returns the group that covers the given cell, or null.
     */
    public RangeGroup findRangeGroupAt(int row, int col) {
        int notFound = -1;
        // Searches from the highest index down, so when groups overlap the one at the higher index
        // is returned.
        for (int index = getRangeGroupCount(); index-- > 0; ) {
            RangeGroup group = getRangeGroup(index);
            if (group.containsCell(row, col)) {
                return group;
            }
        }
        return null;
    }

    public void addRangeGroup(RangeGroup group) {
        rangeGroups.add((Object) group);
    }

    public void clearRanges(RangeArea2[] areas) {
        for (int index = 0; index < areas.length; index++) {
            clearRange(areas[index]);
        }

    }

    public void clearRange(RangeArea2 area) {
        clearRectangle(
                area.getFirstRow(),
                area.getFirstCol(),
                area.getLastRow(),
                area.getLastCol()
        );
    }

    /**
     * Takes the rectangle out of every group and drops groups left empty.
     */
    public void clearRectangle(int row1, int col1, int row2, int col2) {
        // Groups are first cut back to everything outside the rectangle. Groups left with no areas
        // or no entries are then removed.
        setRangeFlags(row1, row2, false, true);
        for (int index = getRangeGroupCount() - 1; index >= 0; index--) {
            RangeGroup group = getRangeGroup(index);
            if (group.intersects(row1, col1, row2, col2))
                group.removeArea(row1, col1, row2, col2);
        }

        removeEmptyRangeGroups();
    }

    @Override
    public void dropEmptyRules() {
        super.dropEmptyRules();
        removeEmptyRangeGroups();
    }

    private void removeEmptyRangeGroups() {
        // Walks backwards so that removing a group does not shift the ones still to be checked.
        for (int index = getRangeGroupCount() - 1; index >= 0; index--) {
            RangeGroup group = getRangeGroup(index);
            if (group.getAreaCount() == 0
                    || group.getEntryCount() == 0) {
                rangeGroups.remove(group);
            }
        }
    }

    public void setRangeGroupAreas(RangeGroup group, RangeArea2[] areas) {
        // The areas are first taken out of every existing group, so after this call they belong to
        // at most one group. With a null group they are simply cleared.
        clearRanges(areas);
        if (group != null
                && areas != null) {
            RangeGroup target = null;
            // reuse an equal group that still has room for more areas
            for (int index = 0,
                         count = getRangeGroupCount(); index < count; index++) {
                RangeGroup existing = getRangeGroup(index);
                // An equal group is reused only while it has fewer than 432 areas. Otherwise the
                // given group itself is registered.
                if (existing.equals(group)
                        && existing.getAreaCount() < 432) {
                    target = existing;
                    break;
                }
            }

            if (target == null) {
                target = group;
                rangeGroups.add((Object) group);
            }
            RangeList areaList =
                    new RangeList();
            for (int index = 0; index < areas.length; index++) {
                areaList.add(areas[index]);
            }

            target.addRanges(areaList);
        }
        removeEmptyRangeGroups();
    }

    public void setRangeGroupOrigin(RangeGroup group, int row, int col) {
        // Registers the group and gives it a single one-cell area at the origin. No existing group
        // is cleared or reused.
        rangeGroups.add((Object) group);
        RangeList areaList = new RangeList();
        areaList.add(new CellRect(row, col));
        group.addRanges(areaList);
    }

    public int getRangeGroupCount() {
        return rangeGroups.size();
    }

    public RangeGroup findRangeGroupFor(RangeArea2 area) {
        for (int index = 0,
                     count = getRangeGroupCount(); index < count; index++) {
            RangeGroup group = getRangeGroup(index);
            if (group.matches(area))
                return group;
        }

        return null;
    }

  // ---- members the operations above rely on

  /** The book's context: parse options, lexers and number formatting. */
  public final com.selnotia.core.BookContext getFormatContext() {
    return book.getContext();
  }

  /** The shapes of the primary drawing layer. */
  public ShapeList getShapes() {
    return getPrimaryDrawing().getShapes();
  }

  /** True when some shape of the sheet lies on the given range. */
  boolean hasOverlappedShapes(int row1, int col1, int row2, int col2) {
    if (!hasDrawing())
      return false;
    ShapeList shapes = getShapes();
    for (int i = 0; i < shapes.size(); i++) {
      ShapeAnchor anchor = (ShapeAnchor) shapes.get(i).getAnchor();
      if (anchor.getLastRow() >= row1 && anchor.getFirstRow() <= row2
          && anchor.getLastCol() >= col1 && anchor.getFirstCol() <= col2)
        return true;
    }
    return false;
  }

  /** The view settings of this sheet in the book's default view. */
  public SheetView getDefaultView() {
    return viewTable.get(book.getDefaultView().getId());
  }

  PaneSettings getPaneSettings() {
    return getDefaultView().getPanes();
  }

  boolean hasFilterManager() {
    return filterManager != null;
  }

  com.selnotia.sheet.filter.FilterManager getFilterManager() {
    if (filterManager == null)
      filterManager = new com.selnotia.sheet.filter.FilterManager(this);
    return filterManager;
  }

  /** The auto filter of the sheet's cells: the one its filter manager keeps. */
  @Override
  public com.selnotia.rangeops.Selection getSelection() {
    return getFilterManager().getAutoFilter();
  }

  /** The bindings on the sheet's cells are the sheet's event sink. */
  @Override
  public RangeBinding.Collection getBindings() {
    return eventSink;
  }

  int getBindingCount() {
    return eventSink.size();
  }

  RangeBinding getBinding(int index) {
    return eventSink.get(index);
  }

  int getItemCount() {
    return itemRegistry.size();
  }

  SheetItem getItem(int index) {
    return itemRegistry.get(index);
  }

  /** Marks every formula of the book for recalculation. */
  void recalcAll() {
    book.setUpToDate(false);
  }

  /** Marks every row for the next layout pass. */
  void flushLayout() {
    expandDirtyRange(0, 1073741823);
  }

  /** Lets the views lay out the rows changed since the last pass. */
  void updateLayout() {
    if (defaultRowHeight <= dataVersion) {
      resetDirtyRange();
      book.refreshViews();
    }
  }

  /** Writes the cell's value as text, without its number format. */
  public void getCellText(int row, int col, boolean recalc, TextBuffer out) {
    out.clear();
    Cell cell = getCell(row, col);
    if (cell != null) {
      if (recalc && cell.isFormula())
        book.setRecalcNeeded(true);
      cell.appendText(out, getFormatContext());
    }
  }

  /**
   * Stores the plain value of a parsed entry in the cell. A number format the parser found is
   * applied when its type differs from the cell's; 0x20 in the result tells so.
   */
  int setParsedValue(int row, int col, CellRefResult parsed) {
    int flags = 0;
    Cell cell = getCellWithDefault(row, col, false, true, true);
    cell.setValue(parsed.getValue());
    keepQuotePrefix(cell, parsed);
    short index = parsed.getFormatIndex();
    if (index >= 0) {
      NumberFormat format = book.getNumberFormat(index);
      NumberFormat old = cell.format.numberFormat;
      if (format != old && format.getType() != old.getType() && old.getType() != 1) {
        setRangeFormat(new CellRect(row, col, row, col), format);
        flags |= 0x20;
      }
    }
    return flags;
  }

  /** An entry typed with a leading apostrophe marks its cell's style (quotePrefix), whose edit text shows it again; any other entry clears the mark. */
  private void keepQuotePrefix(Cell cell, CellRefResult parsed) {
    if (parsed.quoted != cell.format.hasQuotePrefix()) {
      CellFormat style = cell.format.clone(book.getStyleContext());
      style.setQuotePrefix(parsed.quoted);
      cell.format = book.registerStyle(style);
    }
  }

  void throwBadArgument() throws BookException {
    throw new BookException((short) 2);
  }

  void throwGeneralException() throws BookException {
    throw new BookException((short) 1);
  }

  void throwSXException(short code) throws BookException {
    throw new BookException(code);
  }

  /** The sheet's protection as a package's sheetProtection element gives it, read and written through. */
  public SheetProtection createCalcState() {
    return new SheetProtection();
  }

  /**
   * The protection of the sheet as the sheetProtection element of a package has it: whether the
   * sheet is protected, its password hash as hex text, and for each kind of change whether the
   * protection blocks it. Each kind is a bit of the sheet's protection flags, which hold what a
   * protected sheet still allows, so a setter given true clears its bit.
   */
  public class SheetProtection extends Listener {
    static final int OBJECTS = 0x1, SCENARIOS = 0x2, FORMAT_CELLS = 0x4, FORMAT_COLUMNS = 0x8, FORMAT_ROWS = 0x10,
        INSERT_COLUMNS = 0x20, INSERT_ROWS = 0x40, INSERT_HYPERLINKS = 0x80, DELETE_COLUMNS = 0x100, DELETE_ROWS = 0x200,
        SELECT_LOCKED = 0x400, SORT = 0x800, AUTO_FILTER = 0x1000, PIVOT_TABLES = 0x2000, SELECT_UNLOCKED = 0x4000;

    private void block(int bit, boolean blocked) {
      if (blocked)
        activeRow &= ~bit;
      else
        activeRow |= bit;
      protectionFlags = activeRow; // where the binary files keep them, which afterLoad takes back
    }

    private boolean blocks(int bit) {
      return (activeRow & bit) == 0;
    }

    public void setObjects(boolean b) { block(OBJECTS, b); }
    public boolean isObjects() { return blocks(OBJECTS); }
    public void setScenarios(boolean b) { block(SCENARIOS, b); }
    public boolean isScenarios() { return blocks(SCENARIOS); }
    public void setFormatCells(boolean b) { block(FORMAT_CELLS, b); }
    public boolean isFormatCells() { return blocks(FORMAT_CELLS); }
    public void setFormatColumns(boolean b) { block(FORMAT_COLUMNS, b); }
    public boolean isFormatColumns() { return blocks(FORMAT_COLUMNS); }
    public void setFormatRows(boolean b) { block(FORMAT_ROWS, b); }
    public boolean isFormatRows() { return blocks(FORMAT_ROWS); }
    public void setInsertColumns(boolean b) { block(INSERT_COLUMNS, b); }
    public boolean isInsertColumns() { return blocks(INSERT_COLUMNS); }
    public void setInsertRows(boolean b) { block(INSERT_ROWS, b); }
    public boolean isInsertRows() { return blocks(INSERT_ROWS); }
    public void setInsertHyperlinks(boolean b) { block(INSERT_HYPERLINKS, b); }
    public boolean isInsertHyperlinks() { return blocks(INSERT_HYPERLINKS); }
    public void setDeleteColumns(boolean b) { block(DELETE_COLUMNS, b); }
    public boolean isDeleteColumns() { return blocks(DELETE_COLUMNS); }
    public void setDeleteRows(boolean b) { block(DELETE_ROWS, b); }
    public boolean isDeleteRows() { return blocks(DELETE_ROWS); }
    public void setSelectLockedCells(boolean b) { block(SELECT_LOCKED, b); }
    public boolean isSelectLockedCells() { return blocks(SELECT_LOCKED); }
    public void setSort(boolean b) { block(SORT, b); }
    public boolean isSort() { return blocks(SORT); }
    public void setAutoFilter(boolean b) { block(AUTO_FILTER, b); }
    public boolean isAutoFilter() { return blocks(AUTO_FILTER); }
    public void setPivotTables(boolean b) { block(PIVOT_TABLES, b); }
    public boolean isPivotTables() { return blocks(PIVOT_TABLES); }
    public void setSelectUnlockedCells(boolean b) { block(SELECT_UNLOCKED, b); }
    public boolean isSelectUnlockedCells() { return blocks(SELECT_UNLOCKED); }

    /** Protects the sheet or lifts its protection. */
    public void setSheet(boolean b) {
      protectedFlag = protectedSheet = b;
    }

    public boolean isSheet() {
      return protectedFlag;
    }

    /** The password hash, as the hex text the file gives; null or empty for none. */
    public void setPassword(String hash) {
      defaultOptions = hash == null || hash.length() == 0 ? 0 : (short) Integer.parseInt(hash, 16);
      passwordHash = defaultOptions;
    }

    /** The password hash as hex text; null when the sheet has no password. */
    public String getPassword() {
      return defaultOptions == 0 ? null : String.format("%04X", defaultOptions & 0xFFFF);
    }
  }
}
