/*
 * Holds one cell format, split into groups for merge and cell state, borders, pattern flag, locked
 * and hidden flags, fill anchor, alignment and linked style, on top of the font, number format and
 * layout it inherits, and moves that format between itself and sheet cells. Reads go through
 * FormatApplier.applySource or applyEntries into applyFormatRange. There the anchor cell's format
 * seeds every field, and saveCurrentFormat then marks as not uniform each field where a visited
 * cell differs. Writes go through applySourceCopy, applyRows, applySheetRange or applyEntryRange
 * into applyBlock, which hands the block to applyRange after prepare; applyTo then rewrites each
 * visited cell's CellFormat. The cursor fields and the range bounds are shared state set by
 * setSheet, selectRow and selectColumn, so the sheet must be set and the bounds filled before any
 * walk compares cells.
 */
package com.selnotia.sheet;

import com.selnotia.j.CellFormat;
import com.selnotia.Sheet;
import com.selnotia.j.AlignmentFormat;
import com.selnotia.j.CellFormatFlags;
import com.selnotia.format.ColorRecord;
import com.selnotia.j.FormatBase;
import com.selnotia.j.FormatSource;
import com.selnotia.graphics.Palette;
import com.selnotia.j.PatternFormat;
import com.selnotia.j.RecordIndex;
import com.selnotia.core.BookException;
import com.selnotia.biff.CopyContext;
import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;
import com.selnotia.core.PropertyException;
import com.selnotia.core.Protection;
import com.selnotia.core.ProtectionFormat;
import com.selnotia.core.Sheet2;
import com.selnotia.core.ValueCopy;
import com.selnotia.core.ValueObject;

/**
 * The writer is itself the FormatSource passed to anchored shapes in applyBlock, and its inner
 * FormatApplier reads and writes the writer's fields directly.
 */
public class RangeFormatWriter extends FormatBase implements FormatSource {

    /**
     * Set by setSheet from the sheet's own book; fonts and fill anchors are interned here and cell
     * formats are resolved against it.
     */
    protected Workbook book;

    /**
     * Sheet the cursor walks; setSheet changes it together with book.
     */
    SheetImpl sheet;

    /**
     * Row and column of the cell whose format seeds every field when a read starts; applySource
     * takes them from the selection's active cell and applyEntries from the block's top-left.
     */
    int anchorRow;

    int anchorCol;

    /**
     * Inclusive bounds of the block being read or written; saveCurrentFormat uses them to tell
     * edge cells from inner ones and advanceRow stops at rangeBottom.
     */
    int rangeTop;

    int rangeLeft;

    int rangeBottom;

    int rangeRight;

    /**
     * Cursor row; when advanceRow returns false it equals rangeBottom, which applyFormatRange
     * tests before comparing the last row.
     */
    int rowIndex;

    int colIndex;

    /**
     * Row, cell and format at the cursor, set by selectRow and selectColumn; currentRow and
     * currentCell are null where the sheet holds no row or cell, and currentFormat then comes from
     * the sheet's scratch format.
     */
    RowBlock currentRow;

    Cell currentCell;

    CellFormat currentFormat;

    /**
     * Scratch font reused by remapFormat until the book keeps it as a new font entry, after which
     * a fresh one is made.
     */
    com.selnotia.format.FontProperties spareFormat;

    /**
     * Scratch anchor item used the same way by applyTo when interning fill anchors.
     */
    CellAnchorItem legacyStyle;

    /**
     * Decided by prepare and passed to applyRange for the main pass only; the neighbour passes
     * always pass false.
     */
    boolean needsRefresh;

    // Border sides to clear on a neighbouring cell: 1 top, 2 left, 4 bottom, 8 right
    int suppressFlags;

    /**
     * Group states, built in each of the three public constructors and replaced by copyFrom;
     * clearAll, setAllFields and commitAll each visit all seven of them.
     */
    private CellFlags cellFlags;

    private BorderState borderState;

    private PatternState patternState;

    private StyleState styleState;

    private LabeledAnchorItem fillState;

    private AlignmentState alignmentState;
    
    private ProtectionFormat protectionState;

    /**
     * Gradient values that applyTo writes into the fill; prepare and loadCurrentFormat set them,
     * and a non-zero pair forces the written fill pattern to 51.
     */
    public int textOffsetX;

    public int textOffsetY;

    /**
     * The single StyleAction that every read and write entry point goes through.
     */
    FormatApplier formatApplier = new FormatApplier();

    private ColorRecord overrideFormat;

    private ColorRecord fallbackFormat;

    /**
     * Callback for the inherited applyRange: the overrides decide what a visited cell's format
     * receives, and the apply methods set sheet, bounds and prepare before each walk.
     */
    class FormatApplier extends StyleAction {

        /**
         * Reads one block into the held format. With isFirst the anchor cell sets every field and
         * the top-left and bottom-right cells seed the border sides; later calls only compare. The
         * first and last rows go through applyRowRange, which compares every cell, while middle
         * rows skip formats already marked dirty except at endCol, which is always compared
         * because saveCurrentFormat checks the right edge there.
         */
        void applyFormatRange(int startRow, int startCol, int endRow, int endCol,
                int refRow, int refCol, boolean isFirst) throws BookException {
            book.refreshAll();
            rangeTop = startRow;
            rangeLeft = startCol;
            rangeBottom = endRow;
            rangeRight = endCol;
            anchorRow = refRow;
            anchorCol = refCol;
            // Order matters here: loadCurrentFormat marks every field set and loads all of them
            // from the anchor, and only afterwards do loadBorderStates and loadEdgeStates
            // overwrite the sides from the two corner cells.
            if (isFirst) {
                selectRow(refRow);
                selectColumn(refCol);
                loadCurrentFormat();
                selectRow(startRow);
                selectColumn(startCol);
                loadBorderStates();
                selectRow(endRow);
                selectColumn(endCol);
                loadEdgeStates();
            }
            // applyRowRange leaves rowIndex at startRow, so the increment moves to the first
            // middle row. For a one-row range such as 5 to 5, rowIndex becomes 6, neither test
            // passes and row 5 is compared once; for 5 to 6, rowIndex becomes 6, equals endRow,
            // and row 6 gets its own pass below.
            applyRowRange(startRow);
            if (++rowIndex < endRow) {
                selectRow(rowIndex);
                // A range of one column takes the simpler loop below, comparing that single column
                // on every row the walk stops at.
                if (endCol > startCol) {
                    do {
                        colIndex = startCol;
                        // Cells the row actually holds are visited one by one up to the smaller of
                        // endCol and the row's last cell.
                        if (currentRow != null) {
                            int last = currentRow.size() - 1;
                            if (last > endCol) {
                                last = endCol;
                            }
                            while (colIndex <= last) {
                                selectColumn(colIndex);
                                if (colIndex == endCol) break;
                                // A format already marked dirty is not compared again; the mark is
                                // set right after its first comparison.
                                if (!currentFormat.isDirty()) {
                                    saveCurrentFormat();
                                    currentFormat.markDirty();
                                }
                                colIndex++;
                            }
                        }
                        // Past the held cells, columns are visited one per column-info block,
                        // jumping to getLast() + 1 clamped to endCol, so the loop always ends at
                        // endCol. Example: startCol 2, endCol 9, an empty row and blocks 2-4 and
                        // 5-12: columns 2, 5 and 9 are compared.
                        while (true) {
                            selectColumn(colIndex);
                            if (colIndex == endCol) {
                                saveCurrentFormat();
                                break;
                            }
                            if (!currentFormat.isDirty()) {
                                saveCurrentFormat();
                                currentFormat.markDirty();
                            }
                            ColumnInfo cols = sheet.getColInfo(colIndex);
                            colIndex = cols.getLast() + 1;
                            if (colIndex > endCol) {
                                colIndex = endCol;
                            }
                        }
                    } while (advanceRow());
                } else {
                    do {
                        selectColumn(startCol);
                        saveCurrentFormat();
                    } while (advanceRow());
                }
            }
            // The last row gets the full per-cell pass so every bottom side is compared against
            // BOTTOM.
            if (rowIndex == endRow) {
                applyRowRange(endRow);
            }
            // getField((short) 34) resolves to CellOptions.MERGE_CELLS. A held merge value stays
            // consistent only when the first range is exactly the merged range starting at its
            // top-left; any later range makes it inconsistent.
            if (isMergeTracked() && getCellOptions().isMerged()) {
                if (isFirst) {
                    MergedRange range = sheet.getMergedCell(startRow, startCol);
                    if (range == null || range.getFirstRow() != startRow || range.getFirstCol() != startCol
                            || range.getLastRow() != endRow || range.getLastCol() != endCol) {
                        cellFlags.setConsistent(getField((short) 34), false);
                    }
                } else {
                    cellFlags.setConsistent(getField((short) 34), false);
                }
            }
        }

        /**
         * Loads the format from the editor's selection. During in-cell editing on the owner sheet
         * only the active cell is read, and only its font over the text selection; otherwise every
         * sheet the editor yields and every range of the selection go through applyFormatRange,
         * with first true only for the first range of the first sheet.
         */
        void applySource(SheetGroupEditor editor) throws BookException {
            // The editor is rewound so the later next() loop starts from its first sheet.
            editor.rewind();
            book = editor.getCurrentSheet().book;
            // clearAll and prepareStyles run once, before any sheet is read, so nothing held from
            // an earlier load takes part in the comparisons.
            clearAll();
            book.prepareStyles();
            RangeSelection entryRange = editor.selection;
            anchorRow = entryRange.getActiveRow();
            anchorCol = entryRange.getActiveCol();
            SheetImpl start = entryRange.owner.getSheetImpl();
            if (entryRange.isEditing((Sheet) start)) {
                setSheet(start);
                book.refreshAll();
                rangeTop = rangeBottom = anchorRow;
                rangeLeft = rangeRight = anchorCol;
                selectRow(anchorRow);
                selectColumn(anchorCol);
                // The text selection's start and end are passed as the two int arguments of
                // loadCellFormat.
                loadCellFormat(entryRange.selStart, entryRange.selEnd);
            } else {
                boolean first = true;
                while (editor.next()) {
                    setSheet(editor.getCurrentSheet());
                    for (int srcIndex = 0; srcIndex < entryRange.getRangeCount(); srcIndex++) {
                        CellRange range = entryRange.getRange(srcIndex);
                        applyFormatRange(range.getFirstRow(), range.getFirstCol(), range.getLastRow(),
                                range.getLastCol(), anchorRow, anchorCol, first);
                        first = false;
                    }
                    // Cursor, bounds and currentCell are cleared between sheets so nothing from
                    // one sheet carries into the next.
                    rowIndex = 0;
                    rangeTop = rangeBottom = 0;
                    colIndex = 0;
                    rangeLeft = rangeRight = 0;
                    currentCell = null;
                }
            }
        }

        /**
         * Reads the block top..bottom, left..right on sheets startSheet to endSheet with the
         * block's top-left as anchor; only the first sheet seeds the fields. source must be a
         * Workbook, as it is cast.
         */
        void applyEntries(SheetSource source, int startSheet, int top, int left, int endSheet, int bottom, int right)
                throws BookException {
            Workbook wb = (Workbook) source;
            FormulaWriter.validateRange(top, left, bottom, right);
            wb.checkRange(startSheet, endSheet);
            // setSheet also sets book, from the first sheet of the span.
            setSheet(wb.getWorksheet(startSheet));
            clearAll();
            wb.prepareStyles();
            for (int i = startSheet; i <= endSheet; i++) {
                setSheet(wb.getWorksheet(i));
                applyFormatRange(top, left, bottom, right, top, left, i == startSheet);
            }
        }

        /**
         * Writes the held format to the editor's selection. In in-cell editing only the selected
         * characters of the active cell receive the font, as a new run; otherwise each range on
         * each sheet goes through applyBlock once the merge request has been checked.
         */
        void applySourceCopy(SheetGroupEditor editor) throws BookException {
            editor.verify((short) 32);
            editor.rewind();
            RangeSelection entryRange = editor.selection;
            SheetImpl start = entryRange.owner.getSheetImpl();
            if (entryRange.isEditing((Sheet) start)) {
                // prepare runs first, which begins the book's font update when a font is set,
                // before remapFormat interns anything.
                prepare();
                int row = entryRange.getActiveRow();
                int col = entryRange.getActiveCol();
                Cell cell = start.getCell(row, col);
                int cellLen = start.getEntry(row, col).length();
                // Without paragraph marks the run's base is currentFormat's font; with them it is
                // the font of the run holding selStart, read from tmpMarks after copyFrom rather
                // than from the cell's own marks.
                com.selnotia.format.FontProperties srcFmt = currentFormat.font;
                com.selnotia.format.ParagraphMarks paraMarks = cell.getParagraphMarks();
                com.selnotia.format.ParagraphMarks tmpMarks = new com.selnotia.format.ParagraphMarks();
                if (paraMarks != null) {
                    tmpMarks.copyFrom(paraMarks);
                    srcFmt = tmpMarks.fontAt(tmpMarks.runAt(entryRange.selStart));
                } else {
                    tmpMarks.setDefaultFont(srcFmt);
                }
                // The run covers selStart to selEnd inclusive: selStart 2 and selEnd 4 give a run
                // length of 3; cellLen, the entry's length, goes along with it.
                tmpMarks.addRun(remapFormat(srcFmt), entryRange.selStart, entryRange.selEnd - entryRange.selStart + 1,
                        cellLen);
                tmpMarks.normalize();
                cell.setParagraphMarks(tmpMarks);
                start.refreshRows(row, row, false, true);
            } else {
                // When merging is requested it is checked for every range before any sheet
                // changes: whole rows, whole columns, the whole sheet, a range spanning all rows
                // or all columns, and any two ranges that intersect each raise CalcException.
                if (hasCellFlags() && isMergeTracked() && getCellOptions().isMerged()) {
                    if (entryRange.hasWholeRows() || entryRange.hasWholeColumns() || entryRange.isWholeSheet()) {
                        throw new CalcException();
                    }
                    for (int i = 0; i < entryRange.getRangeCount(); i++) {
                        CellRange range = entryRange.getRange(i);
                        if (range.spansAllRows() || range.spansAllColumns()) throw new CalcException();
                        for (int k = i + 1; k < entryRange.getRangeCount(); k++) {
                            // Each pair is tested once, range i against every later k, through a
                            // MergedRange set from range i.
                            MergedRange range2 = new MergedRange();
                            range2.set(range);
                            if (range2.intersects(entryRange.getRange(k))) {
                                throw new CalcException();
                            }
                        }
                    }
                }
                editor.rewind();
                while (editor.next()) {
                    setSheet(editor.getCurrentSheet());
                    // prepare runs for every sheet here, while applyRows and applyEntryRange run
                    // it for the first sheet only.
                    prepare();
                    for (int srcIndex = 0; srcIndex < entryRange.getRangeCount(); srcIndex++) {
                        CellRange range = entryRange.getRange(srcIndex);
                        applyBlock(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                    }
                    rowIndex = 0;
                    rangeTop = rangeBottom = 0;
                    colIndex = 0;
                    rangeLeft = rangeRight = 0;
                    if (false) {
                        sheet.refresh(false, false);
                    }
                }
            }
        }

        /**
         * Writes the held format to each range of calc on each of its sheets, with the same merge
         * checks as applySourceCopy; prepare runs only on the first sheet.
         */
        void applyRows(MultiSheetRange calc) throws BookException {
            calc.verify((short) 32);
            if (hasCellFlags() && isMergeTracked() && getCellOptions().isMerged()) {
                if (calc.hasWholeRows() || calc.hasWholeColumns() || calc.isWholeSheet()) {
                    throw new CalcException();
                }
                for (int i = 0; i < calc.getRangeCount(); i++) {
                    CellRange range = calc.getRange(i);
                    calc.getSheetCount();
                    if (range.spansAllRows() || range.spansAllColumns()) throw new CalcException();
                    for (int k = i + 1; k < calc.getRangeCount(); k++) {
                        MergedRange range2 = new MergedRange();
                        range2.set(range);
                        if (range2.intersects(calc.getRange(k))) {
                            throw new CalcException();
                        }
                    }
                }
            }
            boolean isFirst = true;
            for (int srcIndex = 0; srcIndex < calc.getSheetCount(); srcIndex++) {
                setSheet(calc.getSheet(srcIndex));
                if (isFirst) prepare();
                for (int destIndex = 0; destIndex < calc.getRangeCount(); destIndex++) {
                    CellRange range = calc.getRange(destIndex);
                    applyBlock(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                }
                rowIndex = 0;
                rangeTop = rangeBottom = 0;
                colIndex = 0;
                rangeLeft = rangeRight = 0;
                if (false) {
                    sheet.refresh(false, false);
                }
                isFirst = false;
            }
        }

        /**
         * Writes to one block of one sheet: the sheet is set first, then the bounds are checked,
         * then prepare and applyBlock.
         */
        void applySheetRange(SheetImpl target, int startRow, int startCol, int endRow, int endCol) throws BookException {
            setSheet(target);
            FormulaWriter.validateRange(startRow, startCol, endRow, endCol);
            prepare();
            applyBlock(startRow, startCol, endRow, endCol);
        }

        /**
         * Writes the same block on sheets startSheet through endSheet; prepare runs for the first
         * sheet only.
         */
        void applyEntryRange(SheetSource source, int startSheet, int top, int left, int endSheet, int bottom,
                int right) throws BookException {
            FormulaWriter.validateRange(top, left, bottom, right);
            for (int i = startSheet; i <= endSheet; i++) {
                setSheet(source.getSheet(i));
                if (i == startSheet) {
                    prepare();
                }
                applyBlock(top, left, bottom, right);
            }
        }

        /**
         * Writes the held format to one block. The steps run in order: locked-cell check and shape
         * hand-off, merge-conflict check, main pass, neighbour passes for outer borders, then
         * removal of SheetRecord.KIND records and, when merging, clearing all but the top-left and
         * inserting a MergeRecord. suppressFlags is zero again on both normal exits.
         */
        void applyBlock(int startRow, int startCol, int endRow, int endCol) throws BookException {
            if (hasCellFlags() && isMergeTracked()) {
                sheet.checkLocked(startRow, startCol, endRow, endCol, (short) 4);
                // Each shape found in the block is offered the format; once one applyFormat
                // returns true the block's cells are left untouched.
                RecordIndex.RecordIterator shapes = sheet.shapeIndex.find(null, startRow, startCol, endRow, endCol);
                while (shapes.hasNext()) {
                    if (((AnchoredObject) shapes.next()).applyFormat(startRow, startCol, endRow, endCol,
                            RangeFormatWriter.this)) {
                        shapes.close();
                        suppressFlags = 0;
                        return;
                    }
                }
                shapes.close();
            }
            // A merged span that overlaps the block yet reaches outside it, or that starts at the
            // block's top-left, raises MergeException. Example: block rows 2-4, cols 1-3; a span
            // rows 3-6 at col 2 ends past row 4 and conflicts, while a span rows 3-4, cols 2-3
            // lies inside and starts elsewhere, so it passes.
            if (isMergeTracked() && cellFlags.isMerged()) {
                SpanIterator iter = new SpanIterator(sheet, startRow, startCol, endRow, endCol);
                if (iter.first()) {
                    do {
                        Span spn = iter.cursor.current();
                        if (spn != null && spn.isMerged()) {
                            int spnFirstRow = spn.getFirstRow(), spnFirstCol = spn.getFirstCol();
                            int spnLastRow = spn.getLastRow(), spnLastCol = spn.getLastCol();
                            if (spnLastRow >= startRow && spnFirstRow <= endRow && spnLastCol >= startCol
                                    && spnFirstCol <= endCol
                                    && (spnFirstRow < startRow || spnLastRow > endRow || spnFirstCol < startCol
                                            || spnLastCol > endCol || spnFirstRow == startRow && spnFirstCol == startCol)) {
                                throw new MergeException(MergeException.MERGE_CONFLICT);
                            }
                        }
                    } while (iter.advance());
                }
            }
            // bordersActive holds only for the main pass and is cleared before the neighbour
            // passes.
            bordersActive = borderState.hasAnySet() && borderState.isActive();
            rangeTop = startRow;
            rangeLeft = startCol;
            rangeBottom = endRow;
            rangeRight = endCol;
            applyRange(sheet, startRow, startCol, endRow, endCol, needsRefresh);
            bordersActive = false;
            // For each outer side applied, the row or column just beyond it is rewritten with
            // suppressFlags set, so applyTo only clears that neighbour's facing side: 4 clears the
            // bottom of the row above, 8 the right of the column to the left, 1 the top of the row
            // below and 2 the left of the column to the right. The edge tests keep the neighbour
            // index within the bounds they check.
            if (borderState.hasAnySet() && borderState.isActive()) {
                if (startRow > 0 && borderState.isApplied(Borders.TOP)) {
                    suppressFlags = 4;
                    applyRange(sheet, startRow - 1, startCol, startRow - 1, endCol, false);
                }
                if (startCol > 0 && borderState.isApplied(Borders.LEFT)) {
                    suppressFlags = 8;
                    applyRange(sheet, startRow, startCol - 1, endRow, startCol - 1, false);
                }
                if (endRow < 1073741823 && borderState.isApplied(Borders.BOTTOM)) {
                    suppressFlags = 1;
                    applyRange(sheet, endRow + 1, startCol, endRow + 1, endCol, false);
                }
                if (endCol < 32767 && borderState.isApplied(Borders.RIGHT)) {
                    suppressFlags = 2;
                    applyRange(sheet, startRow, endCol + 1, endRow, endCol + 1, false);
                }
            }
            if (hasCellFlags() && isMergeTracked()) {
                // Records of SheetRecord.KIND found in the block are first chained through
                // setNext, in reverse order of finding, and detached only after the iterator is
                // closed.
                SheetRecord prevNew = null;
                RecordIndex.RecordIterator iter = sheet.recordIndex.find(SheetRecord.KIND, startRow, startCol, endRow,
                        endCol);
                while (iter.hasNext()) {
                    SheetRecord rec = (SheetRecord) iter.next();
                    rec.setNext(prevNew);
                    prevNew = rec;
                }
                iter.close();
                for (SheetRecord newList = prevNew; newList != null; newList = newList.next()) {
                    newList.detach(sheet, false);
                }
                RecordPool.release(prevNew);
                // The two clears together cover every cell but the top-left: for rows 0-1, cols
                // 0-2 the first clears (0,1)-(1,2) and the second (1,0)-(1,2), leaving only (0,0)
                // for the MergeRecord.
                if (cellFlags.isMerged()) {
                    if (endCol > startCol) {
                        sheet.clearRange(startRow, startCol + 1, endRow, endCol, (short) 6);
                    }
                    if (endRow > startRow) {
                        sheet.clearRange(startRow + 1, startCol, endRow, endCol, (short) 6);
                    }
                    MergeRecord merge = new MergeRecord(sheet, startRow, startCol, endRow, endCol);
                    merge.insert(sheet, false);
                }
            }
            suppressFlags = 0;
        }

        /**
         * ORs the groups the writer sets into dest's flags, so flags dest already had stay set.
         */
        @Override
        public void collectFlags(CellFormat dest) {
            dest.cellFlagsSet |= RangeFormatWriter.this.hasCellFlags();
            dest.bordersSet |= RangeFormatWriter.this.borderState.hasAnySet();
            dest.fontSet |= RangeFormatWriter.this.hasFont();
            dest.numberFormatSet |= RangeFormatWriter.this.hasNumberFormat();
            dest.styleFlagsSet |= RangeFormatWriter.this.styleState.hasAnySet();
            dest.layoutSet |= RangeFormatWriter.this.hasLayout();
        }

        /**
         * Rewrites one cell's format. A neighbour pass only zeroes the sides named in
         * suppressFlags and returns; otherwise each group the writer sets is written, and inside a
         * group most fields only when that field itself is set, so unset fields keep the cell's
         * own values.
         */
        @Override
        public void applyTo(CellFormat dest) {
            if (suppressFlags != 0) {
                if ((suppressFlags & 0x01) != 0) dest.borders.topStyle = 0;
                if ((suppressFlags & 0x02) != 0) dest.borders.leftStyle = 0;
                if ((suppressFlags & 0x04) != 0) dest.borders.bottomStyle = 0;
                if ((suppressFlags & 0x08) != 0) dest.borders.rightStyle = 0;
                return;
            }
            // The base font is remapped, then every rich-text run's font from the last run to the
            // first; tmpMarks is built through copyFrom on the first run whose font changed, and
            // the cell's marks are replaced, after normalize, only when some run changed.
            if (hasFont()) {
                dest.setFont(remapFormat(dest.font));
                dest.fontSet = true;
                if (cell != null) {
                    com.selnotia.format.ParagraphMarks paraMarks = cell.getParagraphMarks();
                    if (paraMarks != null) {
                        com.selnotia.format.ParagraphMarks tmpMarks = null;
                        int fmtCount = paraMarks.runCount();
                        while (fmtCount-- > 0) {
                            com.selnotia.format.FontProperties tmpFmt = paraMarks.fontAt(fmtCount);
                            com.selnotia.format.FontProperties newFmt = remapFormat(tmpFmt);
                            if (newFmt != tmpFmt) {
                                if (tmpMarks == null) {
                                    tmpMarks = new com.selnotia.format.ParagraphMarks();
                                    tmpMarks.copyFrom(paraMarks);
                                }
                                tmpMarks.setFont(fmtCount, newFmt);
                            }
                        }
                        if (tmpMarks != null) {
                            tmpMarks.normalize();
                            cell.setParagraphMarks(tmpMarks);
                        }
                    }
                }
            }
            if (hasCellFlags()) {
                if (isFieldSet((short) 9)) {
                    dest.setAlignment(getAlignment());
                }
                if (isFieldSet((short) 40)) {
                    dest.setCellState(getCellOptions().getCellState());
                }
                if (isFieldSet((short) 10)) {
                    dest.wrapText = getWrapText();
                }
                if (isFieldSet((short) 11)) {
                    dest.verticalAlignment = getVerticalAlignment();
                    // The option flag is written under the same field as vertical alignment.
                    dest.optionFlag = cellFlags.getOptionFlag();
                }
                if (isFieldSet((short) 12)) {
                    dest.orientation = getOrientation();
                }
                if (isFieldSet((short) 17)) {
                    dest.indent = getIndent();
                }
                if (alignmentState.hasValue(AlignmentState.SHRINK)) {
                    dest.shrinkToFit = alignmentState.isShrinkToFit();
                }
                // Merge is written only while the merge field has a value.
                if (isMergeTracked()) {
                    dest.merged = getCellOptions().isMerged();
                }
                dest.cellFlagsSet = true;
            }
            if (hasLayout()) {
                // Writing layout resets the pivot button, which the pattern flag below may set
                // again. The gradient values go in whether or not their fields are set, and any
                // non-zero one overrides the field-13 fill pattern with 51.
                dest.pivotButton = false;
                if (isFieldSet((short) 13)) dest.fillPattern = (byte) getLayoutType();
                if (isFieldSet((short) 14)) dest.fillForeground = getLayoutWidth();
                if (isFieldSet((short) 15)) dest.fillBackground = getLayoutHeight();
                dest.gradientStyle = textOffsetX;
                dest.gradientVariant = textOffsetY;
                if (textOffsetX != 0 || textOffsetY != 0) {
                    dest.fillPattern = 51;
                }
                dest.layoutSet = true;
            }
            if (hasNumberFormat()) {
                if (isFieldSet((short) 16)) dest.numberFormat = getNumberFormat();
                dest.numberFormatSet = true;
            }
            if (patternState.isTracked(PatternFlags.FLAG) && patternState.hasValue(PatternFlags.FLAG)) {
                dest.pivotButton = patternState.getFlag();
            }
            // The cell's anchor item is interned when its isUnusedIndexFlag is set: fillState's
            // selected values replace anchor and name in the scratch legacyStyle, and the anchor
            // table's index is stored on the item. An index at or past the old count means the
            // table took legacyStyle as a new entry, so a new scratch is made next time.
            if (fillState.hasAnySet()) {
                CellAnchorItem fillFmt = dest.anchor;
                if (fillFmt.isUnusedIndexFlag()) {
                    if (legacyStyle == null) legacyStyle = new CellAnchorItem();
                    legacyStyle.anchor = fillState.isSelected(IdentifiedType.firstKind) ? fillState.getFirstValue()
                            : fillFmt.anchor;
                    legacyStyle.name = fillState.isSelected(IdentifiedType.secondKind) ? fillState.getSecondValue()
                            : fillFmt.name;
                    int oldCount = book.getAnchorCount();
                    int newIndex = book.anchorTable.intern(legacyStyle);
                    fillFmt.setLegacyNewIndex(newIndex);
                    if (newIndex >= oldCount) {
                        legacyStyle = null;
                    }
                }
                // dest then points at the book's anchor for the stored index, whether it was
                // interned now or on an earlier cell.
                dest.anchor = book.getAnchor(fillFmt.getLegacyNewIndex());
            }
            // Sides follow the cell's place in bounds. For rows 1-3: row 1 takes TOP and the inner
            // horizontal as bottom; row 2 takes the inner horizontal as bottom; row 3 takes
            // BOTTOM; rows 2 and 3 have their top cleared when the inner horizontal is applied, so
            // each inner line is drawn once, as the upper cell's bottom. Columns work the same way
            // with LEFT, INNER_VERTICAL and RIGHT.
            if (borderState.hasAnySet() && borderState.isActive()) {
                if (row == bounds.getFirstRow()) {
                    if (borderState.isApplied(Borders.TOP)) {
                        dest.borders.topStyle = (byte) borderState.getStyle(Borders.TOP).getCode();
                        dest.borders.topColor = new ColorRecord(borderState.getColorRecord(Borders.TOP));
                    }
                } else if (borderState.isApplied(Borders.INNER_HORIZONTAL)) {
                    dest.borders.topStyle = (byte) Borders.NONE.getCode();
                }
                if (row < bounds.getLastRow()) {
                    if (borderState.isApplied(Borders.INNER_HORIZONTAL)) {
                        dest.borders.bottomStyle = (byte) borderState.getStyle(Borders.INNER_HORIZONTAL).getCode();
                        dest.borders.bottomColor = borderState.getColorRecord(Borders.INNER_HORIZONTAL);
                    }
                } else {
                    if (borderState.isApplied(Borders.BOTTOM)) {
                        dest.borders.bottomStyle = (byte) borderState.getStyle(Borders.BOTTOM).getCode();
                        dest.borders.bottomColor = borderState.getColorRecord(Borders.BOTTOM);
                    }
                }
                if (col == bounds.getFirstCol()) {
                    if (borderState.isApplied(Borders.LEFT)) {
                        dest.borders.leftStyle = (byte) borderState.getStyle(Borders.LEFT).getCode();
                        dest.borders.leftColor = borderState.getColorRecord(Borders.LEFT);
                    }
                } else if (borderState.isApplied(Borders.INNER_VERTICAL)) {
                    dest.borders.leftStyle = (byte) Borders.NONE.getCode();
                }
                if (col < bounds.getLastCol()) {
                    if (borderState.isApplied(Borders.INNER_VERTICAL)) {
                        dest.borders.rightStyle = (byte) borderState.getStyle(Borders.INNER_VERTICAL).getCode();
                        dest.borders.rightColor = new ColorRecord(borderState.getColorRecord(Borders.INNER_VERTICAL));
                    }
                } else {
                    if (borderState.isApplied(Borders.RIGHT)) {
                        dest.borders.rightStyle = (byte) borderState.getStyle(Borders.RIGHT).getCode();
                        dest.borders.rightColor = new ColorRecord(borderState.getColorRecord(Borders.RIGHT));
                    }
                }
                // Both diagonals share diagonalStyle and diagonalColor, so with both applied the
                // up diagonal, written last, sets them.
                if (borderState.isApplied(Borders.DIAGONAL_DOWN)) {
                    dest.borders.diagonalStyle = (byte) borderState.getStyle(Borders.DIAGONAL_DOWN).getCode();
                    dest.borders.diagonalDown = true;
                    dest.borders.diagonalColor = new ColorRecord(borderState.getColorRecord(Borders.DIAGONAL_DOWN));
                }
                if (borderState.isApplied(Borders.DIAGONAL_UP)) {
                    dest.borders.diagonalStyle = (byte) borderState.getStyle(Borders.DIAGONAL_UP).getCode();
                    dest.borders.diagonalUp = true;
                    dest.borders.diagonalColor = new ColorRecord(borderState.getColorRecord(Borders.DIAGONAL_UP));
                }
                dest.bordersSet = true;
            }
            if (styleState.hasAnySet()) {
                // Locked follows style flag A and hidden follows style flag B, each only when
                // selected.
                if (styleState.isSelected(StyleFlags.FLAG_A)) {
                    dest.locked = styleState.isFlagA();
                }
                if (styleState.isSelected(StyleFlags.FLAG_B)) {
                    dest.hidden = styleState.isFlagB();
                }
                dest.styleFlagsSet = true;
            }
            // The style the cells are linked to, resolved against the book by prepare.
            if (protectionState.hasValue(Protection.LINKED_STYLE)) {
                dest.parentStyle = protectionState.getLinkedStyle();
            }
        }

        /** A neighbour pass only clears sides: it gives the cells no groups of their own. */
        @Override
        protected boolean marksOwnGroups() {
            return suppressFlags == 0;
        }

        /** With overwrite off, a cell whose format carries a font of its own keeps its format. */
        @Override
        protected boolean takes(CellFormat view) {
            return overwrite || !view.fontSet;
        }

        /** A neighbour pass changes only the cells the sheet holds. */
        @Override
        protected boolean fillsCells() {
            return suppressFlags == 0;
        }

        /** Reading the properties of a cell's format: its number format is compared with the one read. */
        @Override
        public void readFrom(ShapeProperties format) {
            if (format.style instanceof com.selnotia.util.NumberFormat) {
                mergeNumberFormat((com.selnotia.util.NumberFormat) format.style);
            }
        }

        /** Writing the properties of a cell's format: the number format, when it is set. */
        @Override
        public void applyTo(ShapeProperties format) {
            if (hasNumberFormat() && isFieldSet((short) 16)) {
                format.style = getNumberFormat();
                format.modified = true;
            }
        }

        /**
         * Maps a font to the book's font table. When src.isUnusedIndexFlag() is true, spareFormat
         * takes src's values through copyFrom, is prepared and interned, and the index is stored
         * on src; an index at or past the old font count means the book took spareFormat as a new
         * entry, so the scratch is dropped. The result is book.getFont of src's stored index in
         * every case.
         */
        com.selnotia.format.FontProperties remapFormat(com.selnotia.format.FontProperties src) {
            if (src.isUnusedIndexFlag()) {
                if (spareFormat == null) {
                    spareFormat = new com.selnotia.format.FontProperties(book.getDocument());
                }
                spareFormat.copyFrom(src);
                prepareFont(spareFormat);
                int oldCount = book.getFontCount();
                int index = book.internFontIndex(spareFormat);
                src.setLegacyNewIndex(index);
                if (index >= oldCount) {
                    spareFormat.setLegacyNewIndex(index);
                    spareFormat = null;
                }
            }
            return book.getFont(src.getLegacyNewIndex());
        }

    }

    /**
     * Used by createCopy; FormatBase receives the source and the CopyContext.
     */
    protected RangeFormatWriter(RangeFormatWriter copyFrom, CopyContext flags) {
        super(copyFrom, flags);
    }

    /**
     * The group states must exist before loadFormats fills them from the editor's selection.
     */
    public RangeFormatWriter(SheetGroupEditor editor) throws BookException {
        cellFlags = new CellFlags(this);
        patternState = new PatternState(this);
        alignmentState = new AlignmentState(this);
        protectionState = new ProtectionFormat(this);
        borderState = new BorderState(this);
        styleState = new StyleState(this, false);
        fillState = new LabeledAnchorItem(this);
        loadFormats(editor);
    }

    /**
     * Builds the group states, then reads the given block of workbook through pasteFormats.
     */
    public RangeFormatWriter(Workbook workbook, int startSheet, int startRow, int startCol, int endSheet, int endRow,
            int endCol) throws BookException {
        cellFlags = new CellFlags(this);
        patternState = new PatternState(this);
        alignmentState = new AlignmentState(this);
        protectionState = new ProtectionFormat(this);
        borderState = new BorderState(this);
        styleState = new StyleState(this, false);
        fillState = new LabeledAnchorItem(this);
        pasteFormats(workbook, startSheet, startRow, startCol, endSheet, endRow, endCol);
    }

    /**
     * An empty format tied to the workbook: states built, book set and every field cleared, with
     * no sheet selected yet.
     */
    public RangeFormatWriter(Workbook sheet) {
        cellFlags = new CellFlags(this);
        patternState = new PatternState(this);
        alignmentState = new AlignmentState(this);
        protectionState = new ProtectionFormat(this);
        borderState = new BorderState(this);
        styleState = new StyleState(this, false);
        fillState = new LabeledAnchorItem(this);
        book = sheet;
        clearAll();
    }

    public short getLeftStyle() {
        return borderState.getStyle(Borders.BOTTOM).getCode();
    }

    public int getLeftColor() {
        return Palette.toRgb(borderState.getColor(Borders.BOTTOM).getIndex());
    }

    /**
     * Reads the block's formats into this object through applyEntries, which clears what was held
     * first.
     */
    public void pasteFormats(SheetSource source, int startSheet, int startRow, int startCol, int endSheet, int endRow,
            int endCol) throws BookException {
        formatApplier.applyEntries(source, startSheet, startRow, startCol, endSheet, endRow, endCol);
    }

    public void loadFormats(SheetGroupEditor editor) throws BookException {
        formatApplier.applySource(editor);
    }

    public Sheet2 getContext() {
        return book.getDocument();
    }

    public short getTopStyle() {
        return borderState.getStyle(Borders.INNER_HORIZONTAL).getCode();
    }

    public int getTopColor() {
        return Palette.toRgb(borderState.getColor(Borders.INNER_HORIZONTAL).getIndex());
    }

    public short getRightStyle() {
        return borderState.getStyle(Borders.LEFT).getCode();
    }

    public int getRightColor() {
        return Palette.toRgb(borderState.getColor(Borders.LEFT).getIndex());
    }

    public short getBottomStyle() {
        return borderState.getStyle(Borders.RIGHT).getCode();
    }

    public int getBottomColor() {
        return Palette.toRgb(borderState.getColor(Borders.RIGHT).getIndex());
    }

    public short getInnerHorizontalStyle() {
        return borderState.getStyle(Borders.TOP).getCode();
    }

    public int getInnerHorizontalColor() {
        return Palette.toRgb(borderState.getColor(Borders.TOP).getIndex());
    }

    public short getInnerVerticalStyle() {
        return borderState.getStyle(Borders.INNER_VERTICAL).getCode();
    }

    public int getInnerVerticalColor() {
        return Palette.toRgb(borderState.getColor(Borders.INNER_VERTICAL).getIndex());
    }

    public Palette getStyleTable() {
        return book.getPalette();
    }

    /**
     * Resets each of the seven group states before FormatBase clears its own fields.
     */
    @Override
    public void clearAll() {
        cellFlags.reset();
        patternState.reset();
        alignmentState.reset();
        protectionState.reset();
        borderState.reset();
        styleState.reset();
        fillState.reset();
        super.clearAll();
    }

    public boolean hasStyleFlagA() {
        return styleState.isFlagA();
    }

    public boolean hasStyleFlagB() {
        return styleState.isFlagB();
    }

    public boolean isCellFlagSet() {
        return cellFlags.isMerged();
    }

    public boolean hasPatternFlag() {
        return patternState.getFlag();
    }

    /**
     * Orders by FormatBase first, then borders, style flags and fill; the first non-zero result
     * decides. obj must be a RangeFormatWriter, as it is cast.
     */
    @Override
    public int compare(ValueObject obj, CopyContext cinfo) {
        int rc = super.compare(obj, cinfo);
        if (rc != 0) return rc;
        RangeFormatWriter other = (RangeFormatWriter) obj;
        rc = borderState.compare(other.borderState, cinfo);
        if (rc != 0) return rc;
        rc = styleState.compare(other.styleState, cinfo);
        if (rc != 0) return rc;
        rc = fillState.compare(other.fillState, cinfo);
        if (rc != 0) return rc;
        return 0;
    }

    @Override
    protected ValueCopy createCopy(CopyContext c) {
        return new RangeFormatWriter(this, c);
    }

    /**
     * Replaces each group state with the one FormulaWriter.copyState gives for c, then lets
     * FormatBase copy its part, and takes book through copyRef last.
     */
    @Override
    protected void copyFrom(ValueObject copyFrom, CopyContext c) {
        RangeFormatWriter from = (RangeFormatWriter) copyFrom;
        borderState = (BorderState) FormulaWriter.copyState(from.borderState, c);
        styleState = (StyleState) FormulaWriter.copyState(from.styleState, c);
        fillState = (LabeledAnchorItem) FormulaWriter.copyState(from.fillState, c);
        protectionState = (ProtectionFormat) FormulaWriter.copyState(from.protectionState, c);
        alignmentState = (AlignmentState) FormulaWriter.copyState(from.alignmentState, c);
        patternState = (PatternState) FormulaWriter.copyState(from.patternState, c);
        cellFlags = (CellFlags) FormulaWriter.copyState(from.cellFlags, c);
        super.copyFrom(copyFrom, c);
        book = FormulaWriter.copyRef(from.book, c);
    }

    /**
     * Sets or clears every field of FormatBase and then of each of the seven groups.
     */
    @Override
    public void setAllFields(boolean allFlags) {
        super.setAllFields(allFlags);
        cellFlags.setAllFlags(allFlags);
        patternState.setAllFlags(allFlags);
        alignmentState.setAllFlags(allFlags);
        protectionState.setAllFlags(allFlags);
        borderState.setAllFlags(allFlags);
        styleState.setAllFlags(allFlags);
        fillState.setAllFlags(allFlags);
    }

    public void setLeftStyle(short s) throws BookException {
        try {
            borderState.setStyle(Borders.BOTTOM, s);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setLeftColor(ColorRecord clr) throws BookException {
        try {
            borderState.setColor(Borders.BOTTOM, clr);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    /**
     * Writes the held format to the same block on each sheet from startSheet to endSheet.
     */
    public void pasteFormatsInto(SheetSource source, int startSheet, int startRow, int startCol, int endSheet,
            int endRow, int endCol) throws BookException {
        formatApplier.applyEntryRange(source, startSheet, startRow, startCol, endSheet, endRow, endCol);
    }

    public void setSheetFormats(Sheet sheet, int startRow, int startCol, int endRow, int endCol) throws BookException {
        // sheet must be a SheetImpl, as it is cast.
        formatApplier.applySheetRange((SheetImpl) sheet, startRow, startCol, endRow, endCol);
    }

    public void pasteFromSource(SheetGroupEditor editor) throws BookException {
        formatApplier.applySourceCopy(editor);
    }

    public void pasteRows(MultiSheetRange calc) throws BookException {
        formatApplier.applyRows(calc);
    }

    /**
     * A PropertyException from patternState is ignored and leaves the gradient values as they
     * were; any pattern other than 51 zeroes both gradient values.
     */
    @Override
    public void setPattern(short s) {
        try {
            patternState.setPattern(s);
            if (s != 51) {
                gradientStyle = gradientVariant = 0;
            }
        } catch (PropertyException e) {
        }
    }

    public void setStyleFlagA(boolean v) {
        // A BookException from the style state is ignored.
        try {
            styleState.setFlagA(v);
        } catch (BookException e) {
        }
    }

    public void setTopStyle(short s) throws BookException {
        try {
            borderState.setStyle(Borders.INNER_HORIZONTAL, s);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setTopColor(ColorRecord clr) {
        borderState.setColor(Borders.INNER_HORIZONTAL, clr);
    }

    public void setRightStyle(short s) throws BookException {
        try {
            borderState.setStyle(Borders.LEFT, s);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setRightColor(ColorRecord clr) {
        borderState.setColor(Borders.LEFT, clr);
    }

    public void setStyleFlagB(boolean v) {
        styleState.setFlagB(v);
    }

    public void setCellFlag(boolean v) {
        cellFlags.setMerged(v);
    }

    public void setPatternFlag(boolean v) {
        patternState.setFlag(v);
    }

    public void setBottomStyle(short s) throws BookException {
        try {
            borderState.setStyle(Borders.RIGHT, s);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setBottomColor(ColorRecord clr) throws BookException {
        try {
            borderState.setColor(Borders.RIGHT, clr);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setInnerHorizontalStyle(short s) throws BookException {
        try {
            borderState.setStyle(Borders.TOP, s);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setInnerHorizontalColor(ColorRecord clr) throws BookException {
        try {
            borderState.setColor(Borders.TOP, clr);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setInnerVerticalStyle(short s) throws BookException {
        try {
            borderState.setStyle(Borders.INNER_VERTICAL, s);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    public void setInnerVerticalColor(ColorRecord clr) throws BookException {
        try {
            borderState.setColor(Borders.INNER_VERTICAL, clr);
        } catch (Exception e) {
            throw new BookException(e);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Commits FormatBase first, then each of the seven group states.
     */
    @Override
    public void commitAll() {
        super.commitAll();
        cellFlags.commit();
        patternState.commit();
        alignmentState.commit();
        protectionState.commit();
        borderState.commit();
        styleState.commit();
        fillState.commit();
    }

    /**
     * Must run before applyBlock writes cells: it fixes the text offsets applyTo writes, decides
     * needsRefresh, normalizes the borders, opens the book's font and anchor-table updates when
     * fonts or fills will be interned, and resolves the linked style against the book.
     */
    @Override
    public void prepare() {
        super.prepare();
        // The gradient RangeStyle sets is the one written with the fill.
        textOffsetX = gradientStyle;
        textOffsetY = gradientVariant;
        // && binds before ||, so style flag A only counts when the style group has some field set
        // and flag A is selected.
        needsRefresh = hasFont() || hasCellFlags() || styleState.hasAnySet() && styleState.isSelected(StyleFlags.FLAG_A);
        borderState.normalize();
        if (hasFont()) {
            book.beginFontUpdate();
        }
        if (fillState.hasAnySet()) book.anchorTable.beginUpdate();
        if (protectionState.hasValue(Protection.LINKED_STYLE))
            protectionState.setLinkedStyle(book.resolveLinkedStyle(protectionState.getLinkedStyle()));
    }

    public CellOptions getCellOptions() {
        return cellFlags;
    }

    public Borders getBorders() {
        return borderState;
    }

    public Protection getProtection() {
        return protectionState;
    }

    public StyleFlags getStyleFlags() {
        return styleState;
    }

    @Override
    public CellFormatFlags getCellFormatFlags() {
        return cellFlags;
    }

    public BorderState getBorderState() {
        return borderState;
    }

    @Override
    protected PatternFormat getPatternFormat() {
        return patternState;
    }

    @Override
    public AlignmentFormat getAlignmentFormat() {
        return alignmentState;
    }

    @Override
    public ProtectionFormat getProtectionFormat() {
        return protectionState;
    }

    /**
     * Seeds every field from currentFormat, the anchor cell's format: setAllFields(true) marks
     * every field set and each load stores its value. A BookException partway through is caught,
     * so the loads after it do not run.
     */
    void loadCurrentFormat() {
        try {
            setAllFields(true);
            loadFont(currentFormat.font, currentCell == null ? null : currentCell.getParagraphMarks());
            loadAlignment(currentFormat.getAlignment(), currentFormat.wrapText, currentFormat.orientation,
                    currentFormat.verticalAlignment, currentFormat.indent);
            alignmentState.setShrinkToFit(currentFormat.shrinkToFit);
            protectionState.loadLinkedStyle(currentFormat.parentStyle);
            cellFlags.setMerged(currentFormat.merged);
            cellFlags.setOptionFlag(currentFormat.optionFlag);
            cellFlags.setCellState(currentFormat.getCellState());
            patternState.setFlag(currentFormat.pivotButton);
            loadLayout((short) currentFormat.fillPattern, currentFormat.fillForeground, currentFormat.fillBackground);
            // Both gradient pairs receive the same two values.
            textOffsetX = currentFormat.gradientStyle;
            textOffsetY = currentFormat.gradientVariant;
            gradientStyle = textOffsetX;
            gradientVariant = textOffsetY;
            loadNumberFormat(currentFormat.numberFormat);
            loadCell(currentCell);
            CellAnchorItem fillStyle = currentFormat.anchor;
            // The fill's first value is recorded together with the cursor position.
            fillState.setFirstValue(fillStyle.anchor, rowIndex, colIndex);
            fillState.setSecondValue(fillStyle.name);
            styleState.setFlagA(currentFormat.locked);
            styleState.setFlagB(currentFormat.hidden);
        } catch (BookException e) {
        }
    }

    /**
     * In-cell path: nothing is marked changed or set, and only the font is read, from the runs of
     * the active cell's text between the two given positions.
     */
    void loadCellFormat(int startRow, int startCol) {
        setChanged(false);
        setAllFields(false);
        loadFontAt(currentFormat.font, currentCell == null ? null : currentCell.getParagraphMarks(), startRow, startCol);
    }

    /**
     * Called at the top-left cell after the bounds are set. TOP and LEFT come from its own sides;
     * a side with no style takes the facing side of the cell above or to the left, where a shared
     * edge may be held. The inner sides are cleared, may be uniform only when the range has more
     * than one row or column, and are seeded from the cell's bottom and right.
     */
    void loadBorderStates() {
        try {
            borderState.setBorder(Borders.TOP, (short) currentFormat.borders.topStyle, currentFormat.borders.topColor);
            borderState.setBorder(Borders.LEFT, (short) currentFormat.borders.leftStyle, currentFormat.borders.leftColor);
            if (borderState.getStyle(Borders.TOP) == Borders.NONE && rowIndex > 0) {
                CellFormat adjacent = getFormatAt(rowIndex - 1, colIndex);
                borderState.setBorder(Borders.TOP, (short) adjacent.borders.bottomStyle, adjacent.borders.bottomColor);
            }
            if (borderState.getStyle(Borders.LEFT) == Borders.NONE && colIndex > 0) {
                CellFormat adjacent = getFormatAt(rowIndex, colIndex - 1);
                borderState.setBorder(Borders.LEFT, (short) adjacent.borders.rightStyle, adjacent.borders.rightColor);
            }
            borderState.clearSide(Borders.INNER_HORIZONTAL);
            borderState.clearSide(Borders.INNER_VERTICAL);
            borderState.setUniform(Borders.INNER_HORIZONTAL, rangeBottom > rangeTop);
            if (rangeBottom > rangeTop) {
                borderState.setBorder(Borders.INNER_HORIZONTAL, (short) currentFormat.borders.bottomStyle,
                        currentFormat.borders.bottomColor);
            }
            borderState.setUniform(Borders.INNER_VERTICAL, rangeRight > rangeLeft);
            if (rangeRight > rangeLeft) {
                borderState.setBorder(Borders.INNER_VERTICAL, (short) currentFormat.borders.rightStyle,
                        currentFormat.borders.rightColor);
            }
            borderState.setPending(false);
        } catch (PropertyException e) {
        }
    }

    /**
     * Called at the bottom-right cell: BOTTOM and RIGHT come from its own sides, falling back to
     * the top of the cell below or the left of the cell to the right when the style is NONE, under
     * the same bounds applyBlock tests.
     */
    void loadEdgeStates() {
        try {
            borderState.setBorder(Borders.BOTTOM, (short) currentFormat.borders.bottomStyle,
                    currentFormat.borders.bottomColor);
            borderState.setBorder(Borders.RIGHT, (short) currentFormat.borders.rightStyle,
                    currentFormat.borders.rightColor);
            if (borderState.getStyle(Borders.BOTTOM) == Borders.NONE && rowIndex < 1073741823) {
                CellFormat adjacent = getFormatAt(rowIndex + 1, colIndex);
                borderState.setBorder(Borders.BOTTOM, (short) adjacent.borders.topStyle, adjacent.borders.topColor);
            }
            if (borderState.getStyle(Borders.RIGHT) == Borders.NONE && colIndex < 32767) {
                CellFormat adjacent = getFormatAt(rowIndex, colIndex + 1);
                borderState.setBorder(Borders.RIGHT, (short) adjacent.borders.leftStyle, adjacent.borders.leftColor);
            }
            borderState.setPending(false);
        } catch (PropertyException e) {
        }
    }

    /**
     * Compares the format at the cursor with the held values and marks each field that differs as
     * not uniform; the FormatBase merge calls do the same for font, alignment, layout and number
     * format. A BookException stops the remaining comparisons.
     */
    void saveCurrentFormat() {
        try {
            mergeFont(currentFormat.font, currentCell == null ? null : currentCell.getParagraphMarks());
            mergeAlignment(currentFormat.getAlignment(), currentFormat.wrapText, currentFormat.orientation,
                    currentFormat.verticalAlignment, currentFormat.indent);
            alignmentState.merge(currentFormat.indent, currentFormat.shrinkToFit);
            if (protectionState.getLinkedStyle() != currentFormat.parentStyle) {
                protectionState.setUniform(Protection.LINKED_STYLE, false);
            }
            if (cellFlags.isMerged() != currentFormat.merged) {
                cellFlags.setConsistent(CellOptions.MERGE_CELLS, false);
            }
            if (cellFlags.getCellState() != currentFormat.getCellState()) {
                cellFlags.setConsistent(CellOptions.CELL_STATE, false);
            }
            if (patternState.getFlag() != currentFormat.pivotButton) {
                patternState.setConsistent(PatternFlags.FLAG, false);
            }
            mergeLayout((short) currentFormat.fillPattern, currentFormat.fillForeground, currentFormat.fillBackground);
            mergeNumberFormat(currentFormat.numberFormat);
            CellAnchorItem fillStyle = currentFormat.anchor;
            // A fill value differs when one side is null and the other not, or when both are
            // non-null and equals is false; it is only tested while selected.
            if (fillState.isSelected(IdentifiedType.firstKind)
                    && ((fillState.getFirstValue() != null) != (fillStyle.anchor != null) || fillState.getFirstValue() != null
                            && !fillState.getFirstValue().equals(fillStyle.anchor))) {
                fillState.setUniform(IdentifiedType.firstKind, false);
            }
            if (fillState.isSelected(IdentifiedType.secondKind)
                    && ((fillState.getSecondValue() != null) != (fillStyle.name != null) || fillState.getSecondValue() != null
                            && !fillState.getSecondValue().equals(fillStyle.name))) {
                fillState.setUniform(IdentifiedType.secondKind, false);
            }
            if (styleState.isFlagA() != currentFormat.locked) {
                styleState.setUniform(StyleFlags.FLAG_A, false);
            }
            if (styleState.isFlagB() != currentFormat.hidden) {
                styleState.setUniform(StyleFlags.FLAG_B, false);
            }
            // On rangeTop the top side is compared with TOP, using the cell above's bottom when
            // the own top style is 0; on other rows a non-zero top must match the inner
            // horizontal. Rows above rangeBottom compare their bottom with the inner horizontal,
            // the last row with BOTTOM. Example rows 3-5: row 3 checks TOP and inner, row 4 inner
            // twice, row 5 inner and BOTTOM.
            com.selnotia.j.CellBorders fmt = currentFormat.borders;
            if (rowIndex == rangeTop) {
                short s = (short) fmt.topStyle;
                ColorRecord clr = fmt.topColor;
                if (s == 0 && rowIndex > 0) {
                    CellFormat adjacent = getFormatAt(rowIndex - 1, colIndex);
                    s = (short) adjacent.borders.bottomStyle;
                    clr = adjacent.borders.bottomColor;
                }
                if (!borderState.hasStyle(Borders.TOP, s) || !borderState.getColorRecord(Borders.TOP).sameAs(clr)) {
                    borderState.setUniform(Borders.TOP, false);
                }
            } else if (fmt.topStyle != 0) {
                if (!borderState.hasStyle(Borders.INNER_HORIZONTAL, (short) fmt.topStyle)
                        || !borderState.getColorRecord(Borders.INNER_HORIZONTAL).sameAs(fmt.topColor)) {
                    borderState.setUniform(Borders.INNER_HORIZONTAL, false);
                }
            }
            if (rowIndex < rangeBottom) {
                if (!borderState.hasStyle(Borders.INNER_HORIZONTAL, (short) fmt.bottomStyle)
                        || !borderState.getColorRecord(Borders.INNER_HORIZONTAL).sameAs(fmt.bottomColor)) {
                    borderState.setUniform(Borders.INNER_HORIZONTAL, false);
                }
            } else {
                short s = (short) fmt.bottomStyle;
                ColorRecord clr = fmt.bottomColor;
                if (s == 0 && rowIndex < 1073741823) {
                    CellFormat adjacent = getFormatAt(rowIndex + 1, colIndex);
                    s = (short) adjacent.borders.topStyle;
                    clr = adjacent.borders.topColor;
                }
                if (!borderState.hasStyle(Borders.BOTTOM, s) || !borderState.getColorRecord(Borders.BOTTOM).sameAs(clr)) {
                    borderState.setUniform(Borders.BOTTOM, false);
                }
            }
            // Columns follow the same pattern with LEFT, INNER_VERTICAL and RIGHT, falling back to
            // the cell left or right of the cursor.
            if (colIndex == rangeLeft) {
                short s = (short) fmt.leftStyle;
                ColorRecord clr = fmt.leftColor;
                if (s == 0 && colIndex > 0) {
                    CellFormat adjacent = getFormatAt(rowIndex, colIndex - 1);
                    s = (short) adjacent.borders.rightStyle;
                    clr = adjacent.borders.rightColor;
                }
                if (!borderState.hasStyle(Borders.LEFT, s) || !borderState.getColorRecord(Borders.LEFT).sameAs(clr)) {
                    borderState.setUniform(Borders.LEFT, false);
                }
            } else if (fmt.leftStyle != 0) {
                if (!borderState.hasStyle(Borders.INNER_VERTICAL, (short) fmt.leftStyle)
                        || !borderState.getColorRecord(Borders.INNER_VERTICAL).sameAs(fmt.leftColor)) {
                    borderState.setUniform(Borders.INNER_VERTICAL, false);
                }
            }
            if (colIndex < rangeRight) {
                if (!borderState.hasStyle(Borders.INNER_VERTICAL, (short) fmt.rightStyle)
                        || !borderState.getColorRecord(Borders.INNER_VERTICAL).sameAs(fmt.rightColor)) {
                    borderState.setUniform(Borders.INNER_VERTICAL, false);
                }
            } else {
                short s = (short) fmt.rightStyle;
                ColorRecord clr = fmt.rightColor;
                if (s == 0 && colIndex < 32767) {
                    CellFormat adjacent = getFormatAt(rowIndex, colIndex + 1);
                    s = (short) adjacent.borders.leftStyle;
                    clr = adjacent.borders.leftColor;
                }
                if (!borderState.hasStyle(Borders.RIGHT, s) || !borderState.getColorRecord(Borders.RIGHT).sameAs(clr)) {
                    borderState.setUniform(Borders.RIGHT, false);
                }
            }
            // A diagonal stays uniform only when the cell has that direction's flag and the shared
            // diagonalStyle and diagonalColor match the held ones.
            if (!borderState.hasStyle(Borders.DIAGONAL_DOWN, (short) fmt.diagonalStyle) || !fmt.diagonalDown
                    || !borderState.getColorRecord(Borders.DIAGONAL_DOWN).sameAs(fmt.diagonalColor)) {
                borderState.setUniform(Borders.DIAGONAL_DOWN, false);
            }
            if (!borderState.hasStyle(Borders.DIAGONAL_UP, (short) fmt.diagonalStyle) || !fmt.diagonalUp
                    || !borderState.getColorRecord(Borders.DIAGONAL_UP).sameAs(fmt.diagonalColor)) {
                borderState.setUniform(Borders.DIAGONAL_UP, false);
            }
        } catch (BookException e) {
        }
    }

    /**
     * Moves the cursor to a row; selectColumn must follow so that currentCell and currentFormat
     * belong to the new row.
     */
    void selectRow(int rowIndex) {
        SheetImpl sheet = this.sheet;
        this.rowIndex = rowIndex;
        currentRow = sheet.getRow(rowIndex);
    }

    /**
     * A cell the row holds gives its own format; anything else gives a scratch format from
     * getTmpFormat. When currentRow exists but has no cell there, the assignment inside the test
     * has already set currentCell to null.
     */
    void selectColumn(int colIndex) {
        this.colIndex = colIndex;
        if (currentRow != null) {
            if ((currentCell = currentRow.getCell(colIndex)) != null) {
                currentFormat = CellFormat.of(currentCell.getFormat(), book);
                return;
            }
        } else {
            currentCell = null;
        }
        currentFormat = CellFormat.ofScratch(this.sheet.getTmpFormat(this.rowIndex, this.colIndex, 0), book);
    }

    /**
     * Neighbour lookup for border fallbacks, built the same way but through sheet.getCell and with
     * 1 as the last getTmpFormat argument.
     */
    CellFormat getFormatAt(int row, int col) {
        Cell cell = sheet.getCell(row, col);
        return (cell == null) ? CellFormat.ofScratch(sheet.getTmpFormat(row, col, 1), book) : CellFormat.of(cell.getFormat(), book);
    }

    /**
     * Compares every held cell of a first or last row, then steps through the rest by column-info
     * blocks. Example: rangeLeft 0, rangeRight 8, an empty row, blocks 0-3 and 4-20: column 0 is
     * compared, then 4; the next jump is clamped to 8 and the loop stops.
     */
    void applyRowRange(int rowIndex) {
        selectRow(rowIndex);
        colIndex = rangeLeft;
        if (currentRow != null) {
            int last = currentRow.size() - 1;
            if (last > rangeRight) {
                last = rangeRight;
            }
            while (colIndex <= last) {
                selectColumn(colIndex);
                saveCurrentFormat();
                colIndex++;
            }
        }
        // Held cells already reached past rangeRight, so nothing remains.
        if (colIndex > rangeRight) {
            return;
        }
        while (true) {
            selectColumn(colIndex);
            saveCurrentFormat();
            if (colIndex == rangeRight) {
                break;
            }
            ColumnInfo cols = sheet.getColInfo(colIndex);
            colIndex = cols.getLast();
            if (colIndex + 1 > rangeRight) {
                colIndex = rangeRight;
            }
            if (colIndex++ >= rangeRight) {
                break;
            }
        }
    }

    /**
     * Moves rowIndex to the next middle row worth reading and returns true, or returns false with
     * rowIndex equal to rangeBottom. A row counts when it holds cells between rangeLeft and
     * rangeRight or its row info has a non-default style.
     */
    boolean advanceRow() {
        if (currentRow == null || !currentRow.hasCells(rangeLeft, rangeRight)) {
            sheet.getRowInfo(rowIndex - 1).getStyle().release();
        }
        rows:
        while (++rowIndex < rangeBottom) {
            selectRow(rowIndex);
            if (currentRow != null && currentRow.hasCells(rangeLeft, rangeRight)) {
                return true;
            }
            // For an empty default-styled row, the rows up to the end of its row-info block,
            // clamped to rangeBottom - 1, are searched with findRow for one holding cells in the
            // span; past the sheet's row count the search jumps to the block's end, and continue
            // rows resumes after it.
            ColumnInfo ri = sheet.getRowInfo(rowIndex);
            if (!ri.getStyle().isDefault()) {
                return true;
            }
            int skipTo = ri.getLast();
            if (skipTo > rangeBottom - 1) {
                skipTo = rangeBottom - 1;
            }
            int count = sheet.getRowCount();
            do {
                if (rowIndex >= skipTo) {
                    continue rows;
                }
                if (++rowIndex >= count) {
                    rowIndex = skipTo;
                    continue rows;
                }
                currentRow = sheet.findRow(rowIndex);
            } while (currentRow == null || !currentRow.hasCells(rangeLeft, rangeRight));
            return true;
        }
        return false;
    }

    /**
     * book always follows the sheet, so interning happens in the sheet's own book.
     */
    public void setSheet(SheetImpl sheet) {
        this.sheet = sheet;
        book = sheet.book;
    }

    @Override
    public boolean hasCellFlags() {
        return cellFlags.hasAnySet() || alignmentState.hasAnySet();
    }

    /**
     * True when the merge field has a value in cellFlags; a PropertyException from getField counts
     * as false.
     */
    private boolean isMergeTracked() {
        try {
            return cellFlags.hasValue(getField((short) 34));
        } catch (PropertyException e) {
        }
        return false;
    }

    public Workbook getBook() {
        return book;
    }

    /**
     * Maps the ids this class adds to fields: 20-25 and 26-31 map pairwise to the same border
     * sides, as do 35 with 37 and 36 with 38; any other id goes to FormatBase.
     */
    @Override
    protected FormatFields.Field getField(short sid) throws PropertyException {
        switch (sid) {
        case 18:
            return IdentifiedType.firstKind;
        case 19:
            return IdentifiedType.secondKind;

        case 20:
        case 26:
            return Borders.TOP;

        case 21:
        case 27:
            return Borders.LEFT;

        case 22:
        case 28:
            return Borders.BOTTOM;

        case 23:
        case 29:
            return Borders.RIGHT;

        case 24:
        case 30:
            return Borders.INNER_VERTICAL;

        case 25:
        case 31:
            return Borders.INNER_HORIZONTAL;

        case 32:
            return StyleFlags.FLAG_A;

        case 33:
            return StyleFlags.FLAG_B;

        case 34:
            return CellOptions.MERGE_CELLS;

        case 35:
        case 37:
            return Borders.DIAGONAL_DOWN;

        case 36:
        case 38:
            return Borders.DIAGONAL_UP;

        case 39:
            return PatternFlags.FLAG;

        case 40:
            return CellOptions.CELL_STATE;

        default:
            return super.getField(sid);
        }
    }

    /**
     * Routes each id getField knows to the state owning its field; every border id, including both
     * diagonal pairs, goes to borderState.
     */
    @Override
    protected FormatGroup getGroup(short sid) {
        switch (sid) {
        case 18:
        case 19:
            return fillState;

        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 35:
        case 36:
        case 37:
        case 38:
            return borderState;

        case 32:
        case 33:
            return styleState;

        case 34:
        case 40:
            return cellFlags;

        case 39:
            return patternState;

        default:
            return super.getGroup(sid);
        }
    }

    public void setOverrideFormat(ColorRecord clr) {
        overrideFormat = clr;
    }

    public ColorRecord getOverrideFormat() {
        return overrideFormat;
    }

    public void setFallbackFormat(ColorRecord clr) {
        fallbackFormat = clr;
    }

    public ColorRecord getFallbackFormat() {
        return fallbackFormat;
    }

    /** Whether the format is written over cells whose formats carry their own font (see FormatApplier.takes). */
    private boolean overwrite = true;

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    /** Every font field takes the value of font. */
    public void setFont(com.selnotia.format.FontProperties font) {
        loadFont(font, null);
        fontState.setAllFlags(true);
    }

    /** Writes the format to a block of cells of sheet. */
    public void apply(SheetModel sheet, int row1, int col1, int row2, int col2) throws BookException {
        // sheet must be a SheetImpl, as it is cast.
        formatApplier.applySheetRange((SheetImpl) sheet, row1, col1, row2, col2);
    }

    /** The book the format's cells belong to. */
    @Override
    public com.selnotia.biff.BiffBook getBiffBook() {
        return book;
    }

    /** The shared state the format's fonts belong to. */
    @Override
    public Sheet2 getContextType() {
        // Returns null while no book is set instead of calling getContext on a null book.
        return book != null ? getContext() : null;
    }

    /** The border field of a side of StyleFormat (TOP, BOTTOM, LEFT, RIGHT, INSIDE_HORIZONTAL, INSIDE_VERTICAL). */
    private static FormatFields.Field borderSide(int side) {
        switch (side) {
        case TOP:
            return Borders.TOP;
        case BOTTOM:
            return Borders.BOTTOM;
        case LEFT:
            return Borders.LEFT;
        case RIGHT:
            return Borders.RIGHT;
        case INSIDE_HORIZONTAL:
            return Borders.INNER_HORIZONTAL;
        case INSIDE_VERTICAL:
            return Borders.INNER_VERTICAL;
        default:
            throw new PropertyException();
        }
    }

    @Override
    public short getBorder(int side) {
        return borderState.getStyle(borderSide(side)).getCode();
    }

    @Override
    public void setBorder(int side, short style) throws com.selnotia.util.XlsException {
        if (Borders.LineStyle.of(style) == null)
            throw new com.selnotia.util.XlsException((short) 2);
        borderState.setStyle(borderSide(side), style);
    }

    /** The color of a side as 0xRRGGBB. */
    @Override
    public int getBorderColor(int side) {
        return borderState.getColorRecord(borderSide(side)).getRgb();
    }

    @Override
    public void setBorderColor(int side, com.selnotia.draw.RGBColor color) {
        borderState.setColor(borderSide(side), toRecord(color));
    }

    @Override
    public boolean isMergeCells() {
        return cellFlags.isMerged();
    }

    @Override
    public void setMergeCells(boolean merge) {
        cellFlags.setMerged(merge);
    }

    @Override
    public boolean isLocked() {
        return styleState.isFlagA();
    }

    @Override
    public void setLocked(boolean locked) {
        styleState.setFlagA(locked);
    }

    @Override
    public boolean isHidden() {
        return styleState.isFlagB();
    }

    @Override
    public void setHidden(boolean hidden) {
        styleState.setFlagB(hidden);
    }

    /** The borders count as set when a side is, as the other groups do (FormatBase.isSet). */
    @Override
    public boolean isSet(int group) {
        return group == BORDER ? borderState.hasAnySet() : super.isSet(group);
    }

    /** The format does nothing but merge the cells. */
    public boolean isOnlyMerge() {
        return cellFlags.onlyMerge() && cellFlags.isMerged() && !alignmentState.hasAnySet() && !hasFont()
                && !hasNumberFormat() && !hasLayout() && !borderState.hasAnySet() && !styleState.hasAnySet()
                && !fillState.hasAnySet() && !patternState.hasValue(PatternFlags.FLAG);
    }

    /**
     * Takes the settings of source: all of them from a range format, else the groups a format set
     * (the borders, merging and protection as well as the font, number format, alignment and fill).
     */
    @Override
    public void copy(com.selnotia.biff.StyleFormat source, com.selnotia.util.CopyInfo info) {
        super.copy(source, info);
        if (source instanceof FormatBase) {
            return;
        }
        if (source.isSet(BORDER)) {
            // Every int from TOP to INSIDE_VERTICAL goes through borderSide, which throws
            // PropertyException for any value it does not map; each color goes through RGBColor
            // and toRecord.
            for (int side = TOP; side <= INSIDE_VERTICAL; side++) {
                borderState.setStyle(borderSide(side), source.getBorder(side));
                borderState.setColor(borderSide(side), toRecord(new com.selnotia.draw.RGBColor(source.getBorderColor(side))));
            }
        }
        if (source.isSet(MERGE)) {
            cellFlags.setMerged(source.isMergeCells());
        }
        if (source.isSet(PROTECTION)) {
            styleState.setFlagA(source.isLocked());
            styleState.setFlagB(source.isHidden());
        }
    }

}
