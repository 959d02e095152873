package com.selnotia.biff;

/**
 * An operation definition to be applied to a range
 */
public abstract class CellRangeOp {

    /** the source workbook */
    public BiffBook workbook;
    /** the sheet involved */
    SheetData sheet;
    /** a flag which indicates whether the calculation will preserve the original index */
    public boolean keepIndex;
    /** a flag which indicates if the calculation will use a fixed token */
    boolean useFixed;
    /** true while the cells of the range are being processed */
    boolean working;
    /** a token to be copied to ranges when useFixed is set */
    CellFormat fixedToken;
    /** the range involved in the calculation */
    CellRange2 range;
    /** row and column currently being processed */
    int firstIndex, curIndex;
    /** the cell currently being process */
    CellRecord currentCell;
    /** whether the range is walked cell by cell with the forward iterator */
    public boolean needsFill;
    /** result token */
    CellFormat[] resultArray;

    /**
     * Initialize a range operation definition
     */
    CellRangeOp() {
        // This constructor leaves sheet and workbook null, so setRange must run before calculate,
        // which reads both.
        range = new CellRange2();
    }

    /**
     * Creates an operation definition for a range of the sheet. The operation will be applied to all the cells in the range.
     *
     */
    public CellRangeOp(SheetData sheet, CellRange2 range) {
        this.range = new CellRange2(range);
        this.sheet = sheet;
        this.workbook = sheet.book;
        // With needsFill set, calculate walks the range cell by cell with the forward iterator,
        // unless a whole-row or whole-column branch clears it.
        this.needsFill = true;
    }

    /**
     * Reset the range of the operation
     * 
     * @param sheet the new sheet involved in the operation
     * @param fr first row of the range
     * @param fc first column
     * @param lr last row
     * @param lc last column
     * @param notify if false, the event will not be notified
     */
    void setRange(SheetData sheet, int fr, int fc, int lr, int lc, boolean notify) {
        // The bounds, sheet and workbook are all set before calculate runs, because calculate
        // reads workbook.indexTable and sheet right away.
        this.range.setBounds(fr, fc, lr, lc);
        this.sheet = sheet;
        this.workbook = sheet.book;
        this.needsFill = true;
        this.calculate(notify);
    }

    /**
     * Store the combined formats of the source and target nodes where they
     * differ from the remapped ones.
     * 
     * @param fc first index of the source nodes
     * @param lc last index of the source nodes
     * @param source the nodes walked by index
     * @param target the nodes combined with each source node
     * @param horizontal true if the source indexes are columns
     */
    void shiftCells(int fc, int lc, RowList source, RowList target,
            boolean horizontal) {
        CellRange2 range = new CellRange2();
        // The loop steps one source node at a time. Each node is clipped to lc and i jumps past
        // it, so no index is visited twice. With fc=2, lc=10 and a node covering 0..5, r is 5 and
        // the next i is 6.
        for (int i = fc; i <= lc;) {
            RowNode rn = source.rowAt(i);
            int r = Math.min(lc, rn.getLastRow());
            CellFormat row_fmt = rn.getFormat();
            // fmt is the remapped format of the source node alone, used to combine with each
            // target node below.
            CellFormat fmt = indexCell(row_fmt);
            for (RowNode ln = target.first(); ln != null; ln = ln.next) {
                CellFormat f = ln.getFormat();
                CellFormat rf, nf;
                if (horizontal) {
                    // sheet.combine always takes the rowsMain node's format first. rf remaps the
                    // combination and nf combines the remapped part, and the two orders must
                    // match.
                    rf = indexCell(sheet.combine(f, row_fmt));
                    nf = sheet.combine(f, fmt);
                } else {
                    rf = indexCell(sheet.combine(row_fmt, f));
                    nf = sheet.combine(fmt, f);
                }
                // This is a reference comparison. A cell is stored only where remapping the
                // combined format gives a different object than combining the remapped part.
                if (rf != nf) {
                    if (horizontal) {
                        // In horizontal mode the rows come from the target node and the columns
                        // span i..r. The vertical branch swaps them.
                        range.setBounds(ln.getFirstRow(), i, ln.getLastRow(),
                                r);
                    } else {
                        range.setBounds(i, ln.getFirstRow(), r,
                                ln.getLastRow());
                    }
                    rf.setUnusedIndexFlag();
                    sheet.storeCell(range.getFirstRow(),
                            range.getFirstCol(), range.getLastRow(),
                            range.getLastCol(), rf);
                }
            }
            i = r + 1;
        }
    }

    /**
     * Perform an operation over the whole range
     */
    protected CellFormat calculate(boolean notify) {

        boolean ok = false;
        try {
            currentCell = null;
            // indexCell records its mappings through workbook.indexTable, which is flushed at the
            // start of every pass.
            workbook.indexTable.flush(); // updating indexes

            // With resultArray set, only its first element is remapped and no cell is walked. The
            // finally block then calls notifyError instead of fireChange.
            if (resultArray != null) {
                // single cell operation
                resultArray[0] = indexCell(resultArray[0]);
            } else {

                boolean buildList = needsFill;

                boolean totalFill, rowFill, colFill;
                rowFill = range.isStartOpen();
                colFill = range.isEndOpen();
                totalFill = rowFill && colFill;
                // Only when both ends are open and the workbook mode is 1 are the workbook formats
                // themselves changed in place by finishCell. No new format is added for them.
                if (totalFill && workbook.getMode() == 1) {
                    // apply the change to the workbook formats from index 21 on
                    firstIndex = curIndex = 1;
                    for (int i = 21; i < workbook.getBookSize(); i++) {
                        finishCell(workbook.getCellFormat(i));
                    }
                }

                // whole columns
                if (colFill
                        || (rowFill && range.getLastRow() == CellRange2.MAX_ROW)) {
                    // shiftCells runs only for open columns without open rows. When both ends are
                    // open, neither branch calls it.
                    if (!rowFill) {
                        shiftCells(range.getFirstCol(), range.getLastCol(),
                                sheet.columns, sheet.rows, true);
                    }
                    // Clearing buildList makes the cell walk below use the reverse iterator.
                    buildList = false;
                    firstIndex = range.getFirstRow() + 1;
                    curIndex = range.getFirstCol();
                    // The first column is applied alone, the inner columns as one span, and the
                    // last alone. For columns 3..7 with a count of 5 the calls are (3,3), (4,6)
                    // and (7,7). A count of 1 makes only the first call, and curIndex ends on the
                    // last column.
                    int rowCount = range.getSpanCount();

                    sheet.columns.apply(curIndex, curIndex, this);
                    if (rowCount > 2)
                        sheet.columns.apply(++curIndex, range.getLastCol() - 1,
                                this);
                    if (rowCount > 1)
                        sheet.columns.apply(
                                curIndex = range.getLastCol(),
                                range.getLastCol(), this);

                }
                // whole rows
                if (rowFill) {
                    // With the range starting below row 0 and running to the last row index, only
                    // the rows above it (0..firstRow-1) are passed to applyRange.
                    if ((range.getFirstRow() > 0) && (range.getLastRow() == CellRange2.MAX_ROW)) {
                        buildList = false;
                        firstIndex = 0;
                        curIndex = range.getFirstCol() + 1;
                        sheet.rows.applyRange(firstIndex, range.getFirstRow() - 1, this);
                    } else {
                        if (!colFill) {
                            shiftCells(range.getFirstRow(),
                                    range.getLastRow(), sheet.rows,
                                    sheet.columns, false);
                        }
                        buildList = false;
                        firstIndex = range.getFirstRow();
                        curIndex = range.getFirstCol() + 1;
                        // if fill, try to identify the last row
                        int lastRow = range.getLastRow();
                        // When columns are open as well, the last row is moved back to the last
                        // row node whose format is not the null index. If there is none it becomes
                        // -1, and the row calls below are skipped.
                        if (colFill) {
                            RowNode ln = sheet.getRowInfo(lastRow);
                            while (ln != null
                                    && ln.getFormat() == workbook.getNullIndex()) {
                                ln = ln.previous();
                            }
                            lastRow = (ln != null ? ln.getLastRow() : -1);
                        }
                        if (lastRow >= firstIndex) {
                            // The rows are split the same way as the columns. For rows 4..9 the
                            // calls are (4,4), (5,8) and (9,9).
                            int rowCount = lastRow - firstIndex + 1;
                            sheet.rows.apply(firstIndex, firstIndex, this);
                            if (rowCount > 2)
                                sheet.rows.apply(++firstIndex, lastRow - 1,
                                        this);
                            if (rowCount > 1)
                                sheet.rows.apply(firstIndex = lastRow,
                                        lastRow, this);
                        }
                    }
                }
                // working stays true only while the cells are visited. The finally block clears it
                // even if an exception is thrown.
                working = true;
                boolean shareBorders = workbook.isBorderSharing();
                ForwardIterator fi;
                ReverseIterator ri;
                boolean nonEmpty = false;
                boolean extraFormat = false;
                boolean afterNull = false;
                if (buildList) {
                    // If start() returns false the range holds no cells and none is visited.
                    if ((fi = new ForwardIterator(sheet, range)).start()) {
                        do {
                            firstIndex = fi.row;
                            curIndex = fi.col;
                            currentCell = fi.cell;
                            // The old token is kept so its border can be compared by reference
                            // after the cell takes the remapped format.
                            CellFormat oldToken = fi.cell.format;
                            CellFormat newToken = indexCell(oldToken);
                            fi.cell.setFormat(newToken);
                            afterNull = false;
                            // Any changed border sets nonEmpty, which triggers one recalcAll after
                            // the walk rather than one per cell.
                            if (oldToken.border != newToken.border) {
                                nonEmpty = true;
                                if (shareBorders && fi.cell.isInShared()) {
                                    afterNull = true;
                                }
                            }
                            // Here the format is already the new one. A non-blank cell left empty
                            // with the null format is removed from its row, and the rows are
                            // invalidated once after the walk.
                            if (!fi.cell.isBlank()) {
                                if (fi.cell.isEmpty()
                                        && fi.cell.format == workbook.getNullIndex()) {
                                    fi.rows.removeRow(curIndex);
                                    extraFormat = true;
                                } else if (afterNull) {
                                    // A shared cell whose border changed gets the new border
                                    // applied again with the default style.
                                    newToken.border.applyBorder(workbook.getDefaultStyle(), fi.cell);
                                }
                            }
                        } while (fi.next());
                    }
                } else {
                    if ((ri = new ReverseIterator(sheet, range)).start()) {
                        do {
                            firstIndex = ri.row;
                            curIndex = ri.col;
                            currentCell = ri.cell;
                            CellFormat oldToken = ri.cell.format;
                            CellFormat newToken = indexCell(oldToken);
                            ri.cell.setFormat(newToken);
                            afterNull = false;
                            if (oldToken.border != newToken.border) {
                                nonEmpty = true;
                                if (shareBorders && ri.cell.isInShared()) {
                                    afterNull = true;
                                }
                            }
                            if (!ri.cell.isBlank()) {
                                if (ri.cell.isEmpty()
                                        && ri.cell.format == workbook.getNullIndex()) {
                                    // need to flag that something must be fixed
                                    ri.rows.removeRow(curIndex);
                                    extraFormat = true;
                                } else if (afterNull) {
                                    newToken.border.applyBorder(workbook.getDefaultStyle(), ri.cell);
                                }
                            }
                        } while (ri.next());
                    }
                }

                // The recalculation runs once per call, only when at least one border changed.
                if (nonEmpty) {
                    workbook.recalcAll();
                }
                working = false;
                if (extraFormat) {
                    sheet.invalidateRows(range.getFirstRow(),
                            range.getLastRow());
                }

            }
            // ok is set only after every step has finished. Any exception leaves it false, and the
            // finally block then ends the batch.
            ok = true;
        } finally {
            working = false;
            if (!ok) {
                workbook.endBatch();
            }
            // A notification is sent whether or not the operation finished.
            if (resultArray != null) {
                this.workbook.notifyError(144);
            } else {
                sheet.fireChange(range.getFirstRow(), range.getLastRow(),
                        2080, 3, false, notify);
            }
        }
        // A range operation returns null. A single-cell operation returns the remapped first
        // element.
        return resultArray == null ? null : resultArray[0];
    }

    /**
     * Return the cell mapping to the old one
     * 
     * @param token the old cell index
     * 
     * @return the new one
     */
    CellFormat indexCell(CellFormat token) {
        // for fixed modes, the mapping will map to the fixedToken
        if (useFixed)
            return fixedToken;

        CellFormat newToken = null;

        // Unless keepIndex is set, each source token is cloned and finished only once per mapping,
        // and cells sharing a format get the same new one. keepIndex forces a fresh clone every
        // time.
        if (token.hasLegacyIndex() && !keepIndex) {
            // reuse the format already registered for this token
            newToken = workbook.getCellFormat(token.getLegacyNewIndex());
        } else {
            // The clone is finished, never the source token. The format returned by addFormat is
            // the one registered and returned.
            newToken = (CellFormat) token.clone(workbook.getCopyContext());
            this.finishCell(newToken);
            // we keep the new reference in case we meet this cell again
            token.setLegacyNewIndex(workbook.indexTable.registerIndex(newToken = workbook.addFormat(newToken)));
        }

        return newToken;
    }

    /**
     * Copy the cell format and add it to the workbook
     * 
     * @param src The original cell format
     * 
     * @return the new one
     */
    CellFormat copyCell(CellFormat src) {
        CellFormat dest = (CellFormat) src.clone(workbook.getCopyContext());

        // A fixed token contributes only its masks, ORed into the copy, and prepareCell is not
        // called.
        if (useFixed) {
            dest.fontMask |= fixedToken.fontMask;
            dest.alignMask |= fixedToken.alignMask;
            dest.borderMask |= fixedToken.borderMask;
            dest.fillMask |= fixedToken.fillMask;
            dest.formatMask |= fixedToken.formatMask;
            dest.protectMask |= fixedToken.protectMask;
        } else {
            prepareCell(dest);

        }

        // Callers must use the returned format, since that is what addFormat gives back.
        return workbook.addFormat(dest);
    }

    /**
     * Apply modifications to the cell
     * 
     * @param nt
     *            the reference cell
     */
    public abstract void prepareCell(CellFormat nt);

    /**
     * Apply modifications to the token, the existing object can be modified
     * 
     * @param nt
     *            the reference cell
     */
    public abstract void finishCell(CellFormat nt);

}
