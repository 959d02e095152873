package com.selnotia.sheet;

import com.selnotia.Sheet;

/**
 * Sheet model: holds rows and cells, row and column infos, drawing layers and sheet properties.
 */
public class SheetModel extends com.selnotia.core.ModelObject implements Sheet {
    private PasteOperation pasteOperation;
    public CellRect selection;
    public com.selnotia.core.TextBuffer textBuffer;
    public com.selnotia.core.Lexer borderStore;
    public com.selnotia.print.PageSetup pageSetup;
    public com.selnotia.print.PrintOptions headerFooter2;
    ShapeProperties[] columnStyles;
    ShapeProperties[] cachedFormulas;
    ShapeProperties[] cellRecords;
    boolean dirty;
    int[] rowHeights;
    int rowCount;
    private Cell activeCell;
    short[] hiddenCols;
    private CellRect cachedRange;
    private CellRect sourceFormat;
    int firstRow;
    int firstCol;
    public final Workbook book;
    int defaultRowHeight;
    int dataVersion;
    CellRefResult lastFormula;
    int defaultFontSize;
    int colCount;
    int defaultColWidth2;
    private final CellCursor callbacks;
    int sheetIndex;
    public boolean gridVisible;
    boolean protectedFlag;
    int activeRow;
    boolean hasChanges;
    short defaultOptions;
    private int maxLevel;
    short defaultColWidth;
    public short sheetType;
    String sheetName;
    PageBreaks rowBreaks;
    PageBreaks colBreaks;
    String sheetName2;
    String codeName;
    public LineInfos rowInfos2;
    public LineInfos colInfos;
    public RowBlock.Table cellStoreFactory;
    private final Cell.Factory copyMarker;
    int maxSeq2;
    public final SheetItem.Registry itemRegistry;
    private com.selnotia.core.LazyHolder drawingsA;
    private com.selnotia.core.LazyHolder calcEngine;
    private com.selnotia.core.TypedList chartObjectList;
    private com.selnotia.core.TypedList pivotRanges;
    HeaderFooter cellStore;
    private com.selnotia.core.LazyHolder charts;
    private boolean autoFilter;
    private final SheetGroupEditor cellStyleTable;
    public final com.selnotia.core.TypedList cellIndex;
    public final MergeIndex mergeIndex;
    public final MergeIndex clipMergeIndex;
    boolean frozen;

    public class SheetCopier extends com.selnotia.core.ReplicaBase {
        public final SheetModel getOuter() {
            return SheetModel.this;
        }

        @Override
        public com.selnotia.core.ReplicaNode createNode(com.selnotia.core.CopyContext context) {
            return ((SheetModel) getOuter().newInstance(context)).new SheetCopier(this, context);
        }

        @Override
        public void copyTo(com.selnotia.core.Replicable source,
                           com.selnotia.core.CopyContext context) {
            CloneSource cloneSource = (CloneSource) context;
            SheetCopier copier = (SheetCopier) source;
            CloneSource target = new CloneSource(getOuter(), copier.getOuter());
            // The marked state of the incoming context carries over to the per-sheet clone
            // context.
            if (cloneSource.isMarked())
                target.mark();
            getOuter().copy(copier.getOuter(), target);
        }

        @Override
        public int compare(com.selnotia.core.Replicable other) {
            return other == this ? 0 : 1;
        }

        SheetCopier() {
        }

        protected SheetCopier(SheetCopier copier,
                              com.selnotia.core.CopyContext context) {
            super(copier, context);
        }
    }

    public static class ChangeApplier {
        /**
         * Adds the entry only when its range is not already covered by the list. Always reports
         * success.
         */
        protected boolean applyChange(RangeList list,
                                      RangeList.Entry entry) throws CellRangeException {
            if (!list.containsRange(entry.getTop(), entry.getLeft(),
                    entry.getBottom(), entry.getRight()))
                list.addEntry(entry);
            return true;
        }
    }

    private class RefreshTask
            extends RangeList.Batch {
        @Override
        protected void finishUpdate() {
            // The pending count is read before the base class finishes, and the registry is
            // invalidated only when there was pending work.
            int pending = getPendingCount();
            super.finishUpdate();
            if (pending > 0)
                SheetModel.this.itemRegistry.invalidate();
        }
    }

    public final RangeBinding.Collection eventSink;

    private com.selnotia.print.PrintScale printScale = new com.selnotia.print.PrintScale(0);
    private ChartBuilder chartBuilder;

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
        char listSeparator = book.listSeparator;
        if (listSeparator != '\0') {
            separator = listSeparator;
        }
        // Only one output is used: the encoder exists only when text is null, and then out must be
        // non-null.
        com.selnotia.core.CharEncoder encoder = text != null ? null : com.selnotia.core.TextSupport.getEncoder(codePage);
        CellRect range = new CellRect(row1, col1, row2, col2);
        com.selnotia.core.TextBuffer buffer = new com.selnotia.core.TextBuffer();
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
                        if (asDisplayed) {
                            cell.appendText((com.selnotia.core.TextOutput) buffer, getBookContext());
                        } else {
                            cell.format.numberFormat.format(getBookContext(), cell, buffer);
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
        borderStore = new com.selnotia.core.Lexer(book.getContext());
        // Three slots each. Only columnStyles gets objects here. The other two arrays start with
        // null entries.
        columnStyles = new ShapeProperties[3];
        cachedFormulas = new ShapeProperties[3];
        cellRecords = new ShapeProperties[3];
        for (int i = 0; i < 3; i++)
            columnStyles[i] = new ShapeProperties();
    }

    protected SheetModel(Workbook workbook, int index,
                         boolean frozenFlag) {
        selection = new CellRect();
        textBuffer = new com.selnotia.core.TextBuffer();
        pageSetup = new com.selnotia.print.PageSetup();
        headerFooter2 = new com.selnotia.print.PrintOptions();
        hiddenCols = new short[1];
        cachedRange = new CellRect();
        sourceFormat = new CellRect();
        defaultFontSize = 7;
        colCount = 96;
        defaultColWidth2 = 96;
        callbacks = new CellCursor();
        maxLevel = 255;
        rowBreaks = new PageBreaks();
        colBreaks = new PageBreaks();
        cellStoreFactory = new RowBlock.Table();
        copyMarker = new Cell.Factory();
        itemRegistry = new SheetItem.Registry();
        eventSink = new RangeBinding.Collection();
        drawingsA = new com.selnotia.core.LazyHolder() {
            @Override
            protected com.selnotia.core.LazyValue create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newDrawingContainer();
                DrawingLayer layer = new DrawingLayer(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                return layer;
            }

            @Override
            protected com.selnotia.core.LazyOwner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        calcEngine = new com.selnotia.core.LazyHolder() {
            @Override
            protected com.selnotia.core.LazyValue create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newOverlayContainer();
                DrawingLayer layer = new DrawingLayer(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                return layer;
            }

            @Override
            protected com.selnotia.core.LazyOwner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        chartObjectList = new com.selnotia.sheet.objects.lists.ObjectList();
        pivotRanges = new com.selnotia.core.TypedList(com.selnotia.sheet.pivot.PivotRange.class);
        charts = new com.selnotia.core.LazyHolder() {
            @Override
            protected com.selnotia.core.LazyValue create() {
                return new com.selnotia.sheet.charts.SheetCharts(
                        SheetModel.this);
            }
        };
        cellIndex = new com.selnotia.core.TypedList(com.selnotia.shape.Shape.class);
        mergeIndex = new MergeIndex();
        clipMergeIndex = new MergeIndex();
        book = workbook;
        cellStyleTable = new SheetGroupEditor();
        initRowStorage();
        frozen = frozenFlag;
        sheetIndex = index;
        codeName = "";
        sheetName2 = "";
        rowInfos2 = new LineInfos(this, false);
        colInfos = new LineInfos(this, true);
        clearCache();
        cellStore = new HeaderFooter(this);
        flushLayout();
        updateLayout();
    }

    protected SheetModel(SheetModel source,
                         com.selnotia.core.CopyContext context) {
        super(source, context);
        selection = new CellRect();
        textBuffer = new com.selnotia.core.TextBuffer();
        pageSetup = new com.selnotia.print.PageSetup();
        headerFooter2 = new com.selnotia.print.PrintOptions();
        hiddenCols = new short[1];
        cachedRange = new CellRect();
        sourceFormat = new CellRect();
        defaultFontSize = 7;
        colCount = 96;
        defaultColWidth2 = 96;
        callbacks = new CellCursor();
        maxLevel = 255;
        rowBreaks = new PageBreaks();
        colBreaks = new PageBreaks();
        cellStoreFactory = new RowBlock.Table();
        copyMarker = new Cell.Factory();
        itemRegistry = new SheetItem.Registry();
        eventSink = new RangeBinding.Collection();
        drawingsA = new com.selnotia.core.LazyHolder() {
            @Override
            protected com.selnotia.core.LazyValue create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newDrawingContainer();
                DrawingLayer layer = new DrawingLayer(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                return layer;
            }

            @Override
            protected com.selnotia.core.LazyOwner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        calcEngine = new com.selnotia.core.LazyHolder() {
            @Override
            protected com.selnotia.core.LazyValue create() {
                com.selnotia.drawing.ShapeContainer container = SheetModel.this.book
                        .newOverlayContainer();
                DrawingLayer layer = new DrawingLayer(SheetModel.this.getPeer(), container);
                if (SheetModel.this.isChartSheet())
                    layer.setChartSheet(true);
                container.attach(layer);
                return layer;
            }

            @Override
            protected com.selnotia.core.LazyOwner getOwner() {
                return SheetModel.this.getPeer();
            }
        };
        chartObjectList = new com.selnotia.sheet.objects.lists.ObjectList();
        pivotRanges = new com.selnotia.core.TypedList(com.selnotia.sheet.pivot.PivotRange.class);
        charts = new com.selnotia.core.LazyHolder() {
            @Override
            protected com.selnotia.core.LazyValue create() {
                return new com.selnotia.sheet.charts.SheetCharts(
                        SheetModel.this);
            }
        };
        cellIndex = new com.selnotia.core.TypedList(com.selnotia.shape.Shape.class);
        mergeIndex = new MergeIndex();
        clipMergeIndex = new MergeIndex();
        // The copy points at the workbook copy for this context. Names are copied only for a full
        // copy, and frozen then follows the target workbook's default.
        book = (Workbook) source.book.copyFor(context);
        cellStyleTable = new SheetGroupEditor();
        initRowStorage();
        if (!context.isPartial()) {
            frozen = book.defaultFrozen;
            sheetName2 = source.sheetName2;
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
                com.selnotia.drawing.ShapeList shapes = getDrawings();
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
                cells.current.markUsed();
            } while (cells.next());
        }
        if (hasDrawing()) {
            com.selnotia.drawing.ShapeList shapes = getDrawings();
            for (int i = 0; i < shapes.getShapeCount(); i++) {
                shapes.getShape(i).boundingRect.markUsed();
            }
        }
        // do-while runs the body before next() is checked, so first() must leave current on an
        // entry.
        rowInfos2.first();
        do {
            rowInfos2.current.getFormat().setUsed();
        } while (rowInfos2.next());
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
        rowInfos2.setDefaults(1073741823, 255, 255, true);
        colInfos.setDefaults(32767, 2342, 1600, false);
        expandDirtyRange(0, 1073741823);
    }

    void resetSheet() {
        PaneSettings panes = getPaneSettings();
        clearCache();
        maxSeq2 = 0;
        defaultColWidth = 0;
        protectedFlag = false;
        activeRow = 17408;
        hasChanges = false;
        autoFilter = false;
        defaultOptions = 0;
        panes.resetView();
        cellStore.setDefaults(com.selnotia.core.TextSupport.getDefaults(book.getContext()));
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
            sheetName = null;
            rowInfos2.clear();
            colInfos.clear();
            clearCache();
            getPaneSettings().clear();
            rowBreaks.clear();
            colBreaks.clear();
            cellStore.clear();
            codeName = "";
            sheetName2 = "";
            chartObjectList.clear();
        }
    }

    void setRowAt(int row, RowBlock rowBlock) {
        cellStoreFactory.set(row, rowBlock);
    }

    void setCellAt(int row, int col, Cell cell) {
        // The row must already exist here, because no row is created.
        cellStoreFactory.get(row).cells[col] = cell;
    }

    /**
     * Grows the row table to row + 1 entries, passing true to ensureSize.
     */
    void ensureColCapacity(int row) {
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

    boolean canRenameTo(String s) {
        return getBook().getSheetNames().matches(sheetName2,
                s);
    }

    boolean isNameReserved(String s) {
        return getBook().getSheetNames().matches(codeName,
                s);
    }

    void setSheetName(String s, boolean notify,
                      boolean relayout) {
        // Treats two nulls as equal and compares by value otherwise. Events and relayout happen
        // only when the name actually changes. Relayout also needs notify.
        if ((sheetName2 == null) != (s == null)
                || s != null && !s.equals(sheetName2)) {
            sheetName2 = s;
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
     * Combines a row format k with a column format k1. An unused column format yields the row
     * format. An unused row format, or one equal to k1, yields the column format. Otherwise a
     * clone of k1 takes in k, and the pooled result of addFormat is returned.
     */
    ShapeProperties mergeFormat(ShapeProperties k, ShapeProperties k1) {
        if (k1 != book.getUnusedTable()) {
            if (k != book.getUnusedTable() &&
                    k != k1) {
                ShapeProperties k2 = (ShapeProperties) k1.clone(book.getFormatPool());
                k2.merge(k);
                k1 = book.addFormat(k2);
            }
        } else
            k1 = k;
        return k1;
    }

    ShapeProperties findRecord(int row, int col) {
        return mergeFormat(rowInfos2.get(row).getFormat(), colInfos.get(col).getFormat());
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
        RowBlock rowBlock = getOrCreateRow(row);
        Cell cell = rowBlock.getCell(col);
        Cell previous = cell;
        activeCell = null;
        ChangeStamp stamp = book.fonts;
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
            cell = factory.create(this, previous == null ? (useLineFormat ? findRecord(row, col) : book.getUnusedTable()) : previous.getFormat(), row, col);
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
        rowInfos2.delete(row);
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
                         ShapeProperties format, int options, boolean apply,
                         boolean update) throws com.selnotia.core.BookException {
        book.setCalcFlag(false);
        colInfos.setFormat(first, last, flag, false, size, format, options,
                apply, update);
    }

    public void setColWidth(int fc, int lc, int size,
                            boolean bDef) throws com.selnotia.core.BookException {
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

    public void setColHidden(int i, int j, boolean flag) throws com.selnotia.core.BookException {
        suspendLayout(false, true, 0, i);
        colInfos.setHidden(i, j, flag);
        refreshAll(false, true);
        resumeLayout(false, true, 0, i);
    }

    public void setRowFormat(int first, int last, boolean flag,
                             boolean flag2, int size,
                             ShapeProperties format, int options,
                             boolean apply,
                             boolean update) throws com.selnotia.core.BookException {
        book.setCalcFlag(false);
        rowInfos2.setFormat(first, last, flag, flag2, size, format,
                options, apply, update);
    }

    public void setRowHeight(int first, int last,
                             int size, boolean isDefault,
                             boolean expand) throws com.selnotia.core.BookException {
        book.beginBatch();
        suspendLayout(true, false, first, 0);
        rowInfos2.setSize(first, last, size, isDefault, expand);
        refreshAll(false, expand);
        resumeLayout(true, false, first, 0);
        book.endBatch();
    }

    void deleteRowAt(int row, boolean expand)
            throws CellRangeException {
        suspendLayout(true, false, 0, 0);
        rowInfos2.setDefault(row, expand);
        refreshAll(false, expand);
        resumeLayout(true, false, 0, 0);
    }

    public void setRowHiddenChecked(int first, int last,
                                    boolean hidden)
            throws com.selnotia.core.BookException {
        // Unhiding rows is skipped entirely while the sheet's charts are active. Hiding always
        // goes through.
        if (!hidden && hasCharts()
                && getCharts().isActive())
            return;
        setCellHiddenFlag(first, last, hidden);
    }

    public void setCellHiddenFlag(int first, int last,
                                  boolean hidden)
            throws com.selnotia.core.BookException {
        suspendLayout(true, false, first, 0);
        rowInfos2.setHidden(first, last, hidden);
        // The dirty row range is widened only when rows are shown again.
        refreshAll(false, !hidden);
        resumeLayout(true, false, first, 0);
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
}
