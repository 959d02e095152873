package com.selnotia.sheet;

import com.selnotia.RangeArea;
import com.selnotia.Sheet;
import com.selnotia.SheetVarType;
import com.selnotia.base.TextBuffer;
import java.util.ArrayList;

public class SheetImpl extends com.selnotia.base.CopyableObject implements Sheet {

    private StateHolder stateHolder;
    public CellSpan selection;
    public com.selnotia.base.PropertyBag properties;
    Block[] primaryBlocks;
    Block[] secondaryBlocks;
    boolean modified;
    int[] indexMap;
    int counter;
    private Cell currentCell;
    private CellSpan workArea;
    private ChangeTracker changeTracker;
    SheetImpl sourceSheet;
    int rowOffset;
    int colOffset;
    public final Workbook book;
    int topRow;
    int leftCol;
    int activeRow;
    boolean protectedFlag;
    short typeFlags;
    short viewFlags;
    String sheetName2;
    public OutlineInfo rowInfos;
    public OutlineInfo colInfos;
    public RowRecord.Cursor rowCursor;
    public final DefinedName.Listeners ownerEvents;
    private com.selnotia.base.ObjectList chartObjectList;
    SheetSettings settings;
    private boolean matrixScriptInstance;
    private final SheetViewTable viewTable;
    SheetExtras extras;
    public final com.selnotia.base.ObjectList attachments;
    public final RangeIndex mergeIndex;
    public final RangeIndex clipMergeIndex;

    private com.selnotia.util.ColorRecord colorRecord = new com.selnotia.util.ColorRecord(0);

    private byte[] rawData;

    private ArrayList cellRanges;
    private ChartBuilder chartBuilder;

    /**
     * cell ranges coordinate
     */
    private ArrayList<RangeArea> rangeAreaList;


    private PivotFieldList pivotFields;

    private boolean visibleFlag;


    private String sheetTag;

    public String sheetDescription;


    public class DefaultCopier
            extends com.selnotia.base.BindingBase {

        public final SheetImpl getOuter() {
            return SheetImpl.this;
        }

        @Override
        public com.selnotia.base.Binding createNode(
                com.selnotia.base.CopyContext context) {
            return ((SheetImpl) getOuter().newInstance(context)).new DefaultCopier(this, context);
        }

        @Override
        public void copyTo(com.selnotia.base.Referent target,
                           com.selnotia.base.CopyContext context) {
            // The clone resolves references only when the incoming context asks for it.
            CloneSource source = (CloneSource) context;
            DefaultCopier copier = (DefaultCopier) target;
            CloneSource clone = new CloneSource(getOuter(), copier.getOuter());
            if (source.needsResolve())
                clone.resolve();
            getOuter().copy(((DefaultCopier) target).getOuter(), clone);
        }

        @Override
        public int compare(com.selnotia.base.Referent other) {
            return other == this ? 0 : 1;
        }

        DefaultCopier() {
        }

        protected DefaultCopier(DefaultCopier original, com.selnotia.base.CopyContext context) {
            super(original, context);
        }

    }


    public static class ChangeApplier {

        /**
         * Every range outside the change rectangle gets applyOutside. The method always returns
         * true, so applyToEachLayer visits every range; an override can return false to stop
         * early.
         */
        protected boolean applyChange(MergedRange range, MergedRange.Change change)
                throws RangeException {
            if (!range.isWithin(
                    change.getFirstRow(),
                    change.getFirstCol(),
                    change.getLastRow(),
                    change.getLastCol()))
                range.applyOutside(change);
            return true;
        }

    }


    private class RefreshTask
            extends MergedRange.Updater {

        @Override
        protected void finishUpdate() {
            // The pending count is read before super.finishUpdate runs. The change event fires
            // only if that count was positive.
            int pending = getPendingCount() <= 0 ? 0 : 1;
            super.finishUpdate();
            if (pending != 0)
                ownerEvents.fireChanged();
        }

    }


    public final RangeGroup.Registry rangeGroups;

    public com.selnotia.sheet.pivot.PivotRange findPivotRange(int index) {
        return (com.selnotia.sheet.pivot.PivotRange) chartObjectList.get(index);
    }

    public com.selnotia.sheet.pivot.PivotRange findPivotRangeByRef(TextBuffer name) {
        if (name == null)
            return null;
        int index = chartObjectList.size();
        // Searches from the last index down, so with duplicate names the highest index wins. A
        // null name returns null.
        do {
            if (--index < 0)
                break;
            com.selnotia.sheet.pivot.PivotRange range =
                    (com.selnotia.sheet.pivot.PivotRange) chartObjectList.get(index);
            if (range.getName().sameAs(name))
                return range;
        } while (true);
        return null;
    }

    public com.selnotia.pivot.PivotHandle getPivotRange(int index) {
        return findPivotRange(index).getRenderState();
    }

    public int getPivotRangeCount() {
        return chartObjectList.size();
    }

    public com.selnotia.sheet.pivot.PivotRange findPivotRangeByArea(RangeArea2 area) {
        // The merge index is checked first. Failing that, the list is searched from the last index
        // down for a range containing the area.
        com.selnotia.sheet.pivot.PivotRange found =
                com.selnotia.sheet.pivot.PivotRange.fromRange(
                        (MergedRange) mergeIndex.find(area, MergedRange.PIVOT_KEY)
                );
        if (found != null)
            return found;
        int index = chartObjectList.size();
        do {
            if (--index < 0)
                break;
            com.selnotia.sheet.pivot.PivotRange range =
                    (com.selnotia.sheet.pivot.PivotRange) chartObjectList.get(index);
            if (range.contains(area))
                return range;
        } while (true);
        return null;
    }

    public void forEachPivotRange(com.selnotia.base.ObjectList target) {
        int index = chartObjectList.size();
        do {
            if (--index < 0)
                break;
            // Targets receive the pivot ranges in reverse index order.
            target.add((Object) (com.selnotia.sheet.pivot.PivotRange) chartObjectList.get(index));
        } while (true);
    }

    public TextBuffer findUnusedKey(TextBuffer name) {
        // A non-null name that no pivot range uses is returned as it is. Otherwise a localized
        // base name is tried with suffixes 1, 2, 3 and so on, and the first unused one is
        // returned.
        if (name != null && findPivotRangeByRef(name) == null)
            return name;
        TextBuffer baseName =
                new TextBuffer(
                        com.selnotia.sheet.pivot.PivotStrings.forBook(getBook().getLocaleInfo())
                                .get(1073741825));
        TextBuffer candidate = new TextBuffer(baseName);
        int suffix = 1;
        do {
            candidate.set(baseName);
            candidate.append(suffix++);
        } while (findPivotRangeByRef(candidate) != null);
        return candidate;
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
                if (range.supports((short) 7))
                    range.copyTo(change);
            } else {
                range.applyOutside(change);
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
                range.applyOutside(change);
            }
        }
        book.editState.clipboard.setCut(this, row1, col1, row2, col2);
        book.endBatch();
        ranges.close();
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
                        selection.setBounds(row1, col1, row2, col2);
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
                    copyRange(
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
                        moveCells(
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
                        copyRange(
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
                    copyRange(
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
    public boolean adjustPasteRange(CellSpan area)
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

    private boolean isRangeEmptyExcept(RangeArea2 area, CellRef skipped) {
        int lastRow = area.getLastRow();
        int firstCol = area.getFirstCol();
        int lastCol = area.getLastCol();
        for (int row = area.getFirstRow(); row <= lastRow; row++) {
            for (int col = firstCol; col <= lastCol; col++) {
                // A null skipped cell means every cell in the area is checked. Missing cells count
                // as empty.
                if (skipped == null
                        || row != skipped.row
                        || col != skipped.col) {
                    Cell cell = getCell(row, col);
                    if (cell != null
                            && !cell.isEmpty())
                        return false;
                }
            }

        }
        return true;
    }

    public boolean isRangeEmpty(RangeArea2 area) {
        return isRangeEmptyExcept(area, null);
    }

    public boolean isNeighborhoodEmpty(CellRef ref) {
        // Builds the 3x3 block around ref, clamped to the sheet edges, and leaves ref itself out.
        // For example, ref (0,0) checks rows 0..1 and columns 0..1 apart from (0,0).
        int firstRow = ref.row != 0 ? ref.row - 1 : ref.row;
        int firstCol = ref.col != 0 ? ref.col - 1 : ref.col;
        int lastRow = ref.row != 1073741823 ? ref.row + 1 : ref.row;
        int lastCol = ref.col != 32767 ? ref.col + 1 : ref.col;
        return isRangeEmptyExcept(
                new CellSpan(firstRow, firstCol, lastRow, lastCol),
                ref
        );
    }

    public void expandRangeToData(CellSpan span, int minRow) {
        int lastRow = getLastRow();
        int lastCol = getLastCol();
        int top = span.getFirstRow();
        int left = span.getFirstCol();
        // The span is trimmed to the sheet's used area only when that area reaches the span at
        // all. Otherwise the requested bottom or right edge is kept.
        int bottom = span.getLastRow() > lastRow
                && lastRow >= top ? lastRow : span.getLastRow();
        int right = span.getLastCol() > lastCol
                && lastCol >= left ? lastCol : span.getLastCol();
        int changed;
        do {
            changed = 0;
            int startTop = top;
            int startLeft = left;
            int startBottom = bottom;
            int startRight = right;
            // Each pass scans one row above and one column left of the current span, never above
            // minRow or left of column 0. It repeats until a pass finds no new non-empty cell
            // outside the span.
            for (int row = startTop > minRow ? startTop - 1 : minRow; row <= startBottom; row++) {
                for (int col = startLeft > 0 ? startLeft - 1 : 0; col <= startRight; col++) {
                    if (row < top
                            || row > bottom
                            || col < left
                            || col > right) {
                        Cell cell = getCell(row, col);
                        if (cell != null && !cell.isEmpty()) {
                            if (row < top) {
                                top = row;
                                changed = 1;
                            } else if (row > bottom) {
                                bottom = row;
                                changed = 1;
                            }
                            if (col < left) {
                                left = col;
                                changed = 1;
                            } else if (col > right) {
                                right = col;
                                changed = 1;
                            }
                        }
                    }
                }

            }

        } while (changed != 0);
        span.setFirstRow(top);
        span.setFirstCol(left);
        span.setLastRow(bottom);
        span.setLastCol(right);
    }

    SheetCalc buildRange(int row1, int col1, int row2, int col2) {
        // Moves the shared selection to the requested bounds, so every getRange call also changes
        // the selection.
        selection.setBounds(row1, col1, row2, col2);
        return new SheetCalc(this, selection);
    }

    public RangeImpl getRange(int row1, int col1, int row2, int col2) {
        return buildRange(row1, col1, row2, col2).getGuardedView();
    }


    public com.selnotia.sheet.filter.AutoFilterImpl getAutoFilter() {
        if (hasFilterManager()) {
            com.selnotia.sheet.filter.AutoFilterImpl filter = getFilterManager().getAutoFilter();
            // A filter with no entries is reported as no auto filter.
            if (filter.size() != 0)
                return filter;
        }
        return null;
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

    public CellEntry findCellEntry(int row, int col) {
        com.selnotia.util.Collections.RecordIterator ranges = mergeIndex.query(
                null,
                row,
                col,
                row,
                col
        );
        // The iterator is closed on both the found and the not-found exit.
        do {
            if (!ranges.hasNext())
                break;
            MergedRange range = (MergedRange) ranges.next();
            CellEntry entry = range.getEntry();
            if (entry != null
                    && entry.contains(row, col)) {
                ranges.close();
                return entry;
            }
        } while (true);
        ranges.close();
        return null;
    }

    public void applyAcrossRange(int row1,
                                 int col1,
                                 int row2,
                                 int col2)
            throws RangeException {
        applyToRange(new ChangeApplier(), row1, col1, row2, col2);
    }

    public void applyToRange(ChangeApplier applier,
                             int row1,
                             int col1,
                             int row2,
                             int col2)
            throws RangeException {
        applyToEachLayer(
                applier,
                MergedRange.Change.of(
                        (short) 6,
                        this,
                        row1,
                        col1,
                        row2,
                        col2
                )
        );
    }

    public void applyToEachLayer(ChangeApplier applier,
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
            if (!applier.applyChange(range, change))
                break;
        }

        ranges.close();
    }

    public static DefaultCopier createSheet(Workbook workbook) {
        DefaultCopier copier = (new SheetImpl(workbook, -1, true)).new DefaultCopier();
        copier.getOuter().initDefaults();
        copier.getOuter().setSheetType((short) 3);
        return copier;
    }

    public void copyFrom(SheetImpl source, boolean remapFormulas) {
        CloneSource context = new CloneSource();
        book.tabList.register(source, this, null);
        // copy overwrites sheetName2 with the source's value, so the name is saved first and
        // restored afterwards.
        String name = sheetName2;
        copy(source, context);
        sheetName2 = name;
        book.refreshNodes();
        if (remapFormulas) {
            book.getCalcEngine().reset();
            Workbook sourceBook = source.book;
            // The map is indexed by sheet number in the source book. Only the copied sheet is
            // mapped, to this sheet; every other slot stays null.
            SheetImpl[] sheets = new SheetImpl[sourceBook.sheetCountValue()];
            sheets[source.getSheetNumber()] = this;
            book.getCalcEngine().remapSheets(sourceBook, book, sheets);
        }

    }

    public boolean isMatrixScriptInstance() {
        return matrixScriptInstance;
    }

    public void setIsMatrixScriptInstance(boolean flag) {
        matrixScriptInstance = flag;
    }

    public boolean isRowOutlineSummaryBeforeDetail() {
        return rowInfos.summaryBeforeDetail;
    }

    public boolean isColOutlineSummaryBeforeDetail() {
        return colInfos.summaryBeforeDetail;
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

    void setProtectedFlag(boolean flag, com.selnotia.io.RecordReader reader) {
        protectedFlag = flag;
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
            AreaList areaList =
                    new AreaList();
            for (int index = 0; index < areas.length; index++) {
                areaList.add(areas[index]);
            }

            target.addAreas(areaList);
        }
        removeEmptyRangeGroups();
    }

    public void setRangeGroupOrigin(RangeGroup group, int row, int col) {
        // Registers the group and gives it a single one-cell area at the origin. No existing group
        // is cleared or reused.
        rangeGroups.add((Object) group);
        AreaList areaList = new AreaList();
        areaList.add(new CellSpan(row, col));
        group.addAreas(areaList);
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

    public void setFirstRow(int firstRow) {
        rowInfos.firstRow = firstRow;
    }

    public void setRowOutlineSummaryFlag(boolean flag) {
        rowInfos.summaryFlag = flag;
    }

    public void setColOutlineLevel(int level) {
        colInfos.setLevel(level, false);
    }

    public com.selnotia.sheet.pivot.PivotRange createPivotRange() {
        return new com.selnotia.sheet.pivot.PivotRange(book, this);
    }

    public byte[] getRawData() {
        return rawData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public com.selnotia.util.ColorRecord getColorRecord() {
        return colorRecord;
    }

    public void setColorRecord(com.selnotia.util.ColorRecord colorRecord) {
        this.colorRecord = colorRecord;
    }

    public Accessor newAccessor() {
        return new Accessor();
    }

    public ArrayList getListObjects() {
        // Created on first use, so the list is never null.
        if (cellRanges == null)
            cellRanges = new ArrayList<>();
        return cellRanges;
    }

    /**
     * get a chart builder object
     */
    public ChartBuilder getChartBuilder() {
        if (chartBuilder == null)
            chartBuilder = new ChartBuilder(this);
        return chartBuilder;
    }

    public int countSpecialEntries() {
        int found = 0;
        for (int index = 0,
                     count = getDrawings().size(); index < count; index++) {
            com.selnotia.shape.Shape shape = getDrawings().get(index);
            // Only chart objects with groupIndex 4 are counted. The same test picks what
            // removeSpecialEntries deletes.
            if (shape instanceof com.selnotia.shape.ChartObject
                    && shape.groupIndex == 4)
                found++;
        }

        return found;
    }

    public void removeSpecialEntries()
            throws com.selnotia.base.BaseException {
        // Counts down from size so that removing a shape does not shift shapes that have not been
        // visited yet.
        for (int index = getDrawings().size(); index > 0; index--) {
            com.selnotia.shape.Shape shape = getDrawings().get(index - 1);
            if (shape instanceof com.selnotia.shape.ChartObject
                    && shape.groupIndex == 4)
                getDrawings().remove(shape);
        }

    }

    /**
     * get RangeArea Array
     */
    public ArrayList<RangeArea> getRangeAreaList() {
        if (rangeAreaList == null)
            rangeAreaList = new ArrayList<>();
        return rangeAreaList;
    }

    /**
     * get sheet Var
     */
    public Object getSheetVar(SheetVarType type) {
        switch (type) {
            // Only SHEET_RANGES is supported; every other type returns null.
            case SHEET_RANGES:
                return getRangeAreaList();
            default:
                return null;
        }
    }

    public PivotFieldList getPivotFields() {
        if (pivotFields == null)
            pivotFields = new PivotFieldList();
        return pivotFields;
    }

    public void setVisibleFlag(boolean visibleFlag) {
        this.visibleFlag = visibleFlag;
    }

    public boolean isVisibleFlag() {
        return visibleFlag;

    }

    public void setSheetTag(String sheetTag) {
        this.sheetTag = sheetTag;
    }

    public String getSheetTag() {
        return this.sheetTag;
    }

}
