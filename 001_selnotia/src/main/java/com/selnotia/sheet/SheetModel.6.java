package com.selnotia.sheet;
import com.selnotia.Sheet;

public class SheetModel extends com.selnotia.sheet.SheetBase implements Sheet {
    public CellSpan selection;
    public com.selnotia.core.TextBuffer textBuffer;
    CellFormat[] tmpFormats;
    CellFormat[] tmpRowFormats;
    CellFormat[] tmpColFormats;
    CellSpan dataRange;
    boolean sortByRows;
    int[] sortKeys;
    int[] sortOrder;
    int sortKeyCount;
    short[] parsedStyleIndex;
    private CellSpan savedRange;
    SheetModel owner;
    int sheetState;
    public final Workbook book;
    int sheetIndex;
    short sheetType;
    public short defaultOptions;
    PageBreaks rowBreaks;
    PageBreaks colBreaks;
    public LineInfoList rowInfos;
    public LineInfoList colInfos;
    public RowBlock.Table rows;
    public final ConditionalFormat.Collection conditionalFormats;
    private com.selnotia.core.SheetSupport chartSupport;
    PrintInfo printInfo;
    private final PageSetupProvider pageSetupProvider;
    public final MergeIndex mergeIndex;

    private class RefreshTask extends RangeIndex.Updater {

        @Override
        protected void finishUpdate() {
            int j = getPendingCount();
            super.finishUpdate();
            if (j > 0) {
                conditionalFormats.refresh();
            }
        }
    }

    public static class EntryAdder {
        /**
         * Adds only when the index holds no such range yet; returns true either way.
         */
        protected boolean addIfAbsent(RangeIndex index, RangeIndex.Entry entry) throws SheetAccessException {
            if (!index.containsRange(entry.getFirstRow(), entry.getFirstCol(), entry.getLastRow(), entry.getLastCol())) {
                index.add(entry);
            }
            return true;
        }
    }

    public class SheetCopier extends com.selnotia.core.CopyHandler {
        protected SheetCopier(SheetCopier p3, com.selnotia.core.CopyContext p4) {
            super(p3, p4);
        }

        SheetCopier() {
            super();
        }

        @Override
        public int compare(com.selnotia.core.Copyable p2) {
            return (p2 != this) ? 1 : 0;
        }

        public final SheetModel getOuter() {
            return SheetModel.this;
        }

        @Override
        public void copyTo(com.selnotia.core.Copyable r, com.selnotia.core.CopyContext t) {
            CloneSource p3 = (CloneSource) t;
            SheetModel.SheetCopier p2 = (SheetModel.SheetCopier) r;
            CloneSource p1 = new CloneSource(getOuter(), p2.getOuter());
            if (p3.isCopyAll()) {
                p1.setCopyAll();
            }
            getOuter().copy(((SheetModel.SheetCopier) r).getOuter(), p1);
        }

        @Override
        public com.selnotia.core.CopyNode createNode(com.selnotia.core.CopyContext p4) {
            return ((SheetModel) getOuter().newInstance(p4)).new SheetCopier(this, p4);
        }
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
    public void findEdge(short direction, CellCursor cellref) {
        int q = rows.size();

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

                        // No row at or beyond rows.size() holds cells, so the empty tail is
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
        return rows.size();
    }

    public double getCellNumber(int i, int j, boolean recalc) {
        Cell cell = getCell(i, j);

        if (cell != null) {
            if (recalc && cell.isFormula()) {
                book.setRecalcNeeded(true);
            }
            return cell.getNumberValue(getFormatContext());
        } else {
            return 0.0D;
        }
    }

    public void setBuiltInName(int rangeType, Formula value) throws com.selnotia.core.BookException {
        // Index 13 is the one getFilterRanges reads; only for it is the last argument true.
        book.defineName(this, value, DefinedName.getBuiltInName(rangeType), false, rangeType == 13);
    }

    public void setBuiltInName(int index, String formula) throws com.selnotia.core.BookException {
        Formula properties = book.getParser().parse(formula, book, this, 0, 0, 1085440, null, getFormatContext().getOptions(536870912));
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

        getPrintArea(list);
        // Without a print area, the range runs from row 0, column 0 to the further of the used
        // cells and the shape anchors. Data to row 20, column 3 and a shape to row 30, column 2
        // give 0,0 to 30,3.
        if (list.size() == 0) {
            CellSpan range = new CellSpan();
            updateBounds(range);

            // check shapes too.
            CellSpan shapeRange = new CellSpan();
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

            if (!range.isEmpty()) {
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

    public void getPrintTitles(RangeList list) {
        DefinedName range = book.findName(DefinedName.getBuiltInName(7), this);
        if (range != null) {
            range.getRanges(this, list);
        } else {
            list.clear();
        }
    }

    public final RowBlock getRow(int r) {
        if (r >= rows.size()) {
            return null;
        } else {
            return rows.get(r);
        }
    }

    public final int getUsedRowCount() {
        return rows.usedCount();
    }

    public final int getLastRowIndex() {
        // -1 when the sheet has no rows.
        return rows.size() - 1;
    }

    public PageSetup getPageDefaults() {
        return pageSetupProvider.getPageSetup();
    }

    public void readCell(final int r, final int c, final boolean recalc, final com.selnotia.core.CellValue v) {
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
        CellFormat t1 = rowInfos.get(r).getFormat();
        CellFormat t2 = colInfos.get(c).getFormat();
        CellFormat ret;

        if (t2 != book.getDefaultFormat()) {
            ret = t2;

            if (t1 != book.getDefaultFormat() && t1 != t2) {
                // Return temporary format.
                CellFormat tmp = tmpFormats[t];

                // The cached merge is reused only when both source formats are the same objects as
                // last time.
                if (tmpColFormats[t] == ret && tmpRowFormats[t] == t1) {
                    ret = tmp;
                } else {
                    tmpColFormats[t] = ret;

                    tmp.copy(ret, book.getStyles());

                    tmpRowFormats[t] = t1;
                    tmp.mergeFrom(t1);
                    tmp.locked = false;
                    tmp.dirty = false;
                    ret = tmp;
                }
            }
        } else {
            ret = t1;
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
        int s = getConditionalFormatCount();

        if (r == 18 && c == 8) {
            r++;
            r--;
        }

        for (int i = s - 1; i >= 0; i--) {
            ConditionalFormat s2 = conditionalFormats.get(i);
            if (!s2.intersects(r, c)) {
                continue;
            }

            // Find a range of the group that holds the cell.
            int j = s2.getRangeCount() - 1;
            while (j >= 0 && !s2.getRange(j).contains(r, c)) {
                j--;
            }
            if (j < 0) {
                continue;
            }

            int shpc = s2.getRuleCount();
            for (int k = 0; k < shpc; k++) {
                ConditionRule s3 = s2.getRule(k);

                if (s3.matches(cref, r, c)) {
                    try {
                        // Need to copy this old format.
                        ret = (CellFormat) old.clone(book.getStyles());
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
        return rows.get(r);
    }

    public void readCellTo(int r, int c, com.selnotia.core.ValueReader view) {
        Cell cell;
        if (r >= rows.size()) {
            view.setNone();
        } else {
            RowBlock row = rows.get(r);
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
            if (table == book.getDefaultFormat() || !table.selected) {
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
    public final RowBlock ensureRow(int j) {
        if (rows.size() <= j) {
            rows.setSize(j + 1, true);
        }
        RowBlock block = rows.get(j);
        if (block == null) {
            block = new RowBlock(this);
            rows.set(j, block);
        }

        return block;
    }

    public boolean isColHidden(int c) {
        return colInfos.get(c).isHidden();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return rowInfos.defaultAutoHeight;
    }

    public boolean hasHyperlinkValue(int r, int c) {
        Cell cell = getCell(r, c);
        if (cell != null && cell.isFormula()) {
            Formula cv = cell.getFormula();
            return (cv != null && cv.hasHyperlink());
        }
        return false;
    }

    public boolean hasLinkCell(int r, int c) {
        com.selnotia.sheet.link.HyperlinkSet cell = getHyperlinksIn(r, c, r, c);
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
    public boolean readCellValue(int r, int c, com.selnotia.core.ValueReader view) {
        Cell cell;
        if (r >= rows.size()) {
            view.setEmpty();
            return true;
        } else {
            RowBlock row = rows.get(r);
            if (row == null || (cell = row.getCell(c)) == null) {
                view.setEmpty();
                return true;
            } else {
                if (cell.isPlainValue()) {
                    view.setValue(cell.value);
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

    /**
     * The whole target is lock-checked first. The top-left cell then gets the formula, and that
     * one cell is copied across the rest of the top row, then over all remaining rows. For B2:D4,
     * C2:D2 and then B3:D4 are copied from B2.
     */
    public void fillRange(int row1, int col1, int row2, int col2, com.selnotia.core.Lexer tokens, com.selnotia.core.ParseOptions parseOptions) throws com.selnotia.core.BookException {
        checkLocked(row1, col1, row2, col2, (short) 16);
        setCellFormula(row1, col1, true, tokens, false, parseOptions);

        // Fill row1, col1 first.
        Cell cell = getCell(row1, col1);
        cell.setPosition(row1, col1);
        cell.getFormula().prepareFill(book.getParser(), row1, col1, row2, col2);

        CellSpan range = new CellSpan(row1, col1);
        CellSpan temp = new CellSpan();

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
    }

    public void readFromString(String str, ImportOptions options, boolean flush, boolean skipInsertion) {
        com.selnotia.io.StrReader reader = new com.selnotia.io.StrReader(str);
        try {
            importCsv(options, reader, flush, skipInsertion);
            reader.close();
        } catch (Exception exception) {
            // Ignore all exceptions regardless of errors.
        }
    }

    public void setFormulaAt(int row, int col, String formula, com.selnotia.core.ParseOptions options) throws com.selnotia.core.BookException {
        setFormulaWith(row, col, false, formula, options);
    }

    public void setFormulaWith(int row, int col, boolean isArrayFormula, String formula, com.selnotia.core.ParseOptions options) throws com.selnotia.core.BookException {
        com.selnotia.core.CalcContext context = book.getCalcContext();
        com.selnotia.core.Lexer tokens = context.tokenize(formula);
        setCellFormula(row, col, isArrayFormula, tokens, false, options);

        context.release(tokens);
    }


    public int setFormulaValue(int row, int col, Formula cellValue) throws SheetFormulaException, SheetAccessException, XmlFormatException, com.selnotia.core.BookException {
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
        if (cellValue.hasHyperlink()) {
            renderHyperlinks(row, col, row, col);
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

    private int setFormulaValue(int row, int col, Formula cellValue, int styleIndex) throws SheetFormulaException, SheetAccessException, XmlFormatException, com.selnotia.core.BookException {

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

        com.selnotia.core.Style oldFormat = cell.getStyle();

        if (styleIndex >= 0) {

            com.selnotia.core.Style format = book.getStyle(styleIndex);

            // The style changes only if it differs from the current one by reference and by id,
            // and the current id is not 1.
            if (format != oldFormat && format.getId() != oldFormat.getId() && oldFormat.getId() != 1) {
                // Make sure format is different.
                setRangeStyle(new CellSpan(row, col, row, col), format);

                ret |= 0x20;
            }
        }

        if (cellValue.hasHyperlink()) {
            renderHyperlinks(row, col, row, col);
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

    public int setCellFormula(int row, int col, boolean isArrayFormula, com.selnotia.core.Lexer tokens, boolean applyParsedStyle, com.selnotia.core.ParseOptions parseOptions) throws com.selnotia.core.BookException {
        checkLocked(row, col, row, col, (short) 8);

        // Reset so a parse that reports no style does not reuse the index from an earlier call.
        parsedStyleIndex[0] = -1;

        Formula cellValue = book.getParser().parse(tokens, book, this, row, col, 0x3000 | (isArrayFormula ? 16384 : 0), parsedStyleIndex, parseOptions);

        // With locked ranges, a non-array formula may be taken over by applyFormulaToRange; then 0
        // is returned and the cell is not set here.
        if (!isArrayFormula && hasLockedRanges()) {
            CellRefResult ref = newValueHolder();
            ref.setFormula(cellValue);
            if (this.applyFormulaToRange(row, col, ref, true)) {
                return 0;
            }
        }

        return setFormulaValue(row, col, cellValue, applyParsedStyle ? (int) parsedStyleIndex[0] : -1);
    }

    public final void setCellValue(final int row, final int col, final com.selnotia.core.CellValue v) throws com.selnotia.core.BookException {
        // Values longer than 32767 are rejected with code 25; setCellRaw skips this check.
        if (v.length() > 32767) {
            throwSXException((short) 25);
        }

        setCellRaw(row, col, v);
    }

    public void setCellRaw(final int row, final int col, final com.selnotia.core.CellValue v) {
        getCellWithDefault(row, col, false, true, true).setValue(v);
    }

    public void setCellObject(int row, int col, com.selnotia.core.CellValue v, CellFormat format, boolean resetStyle) {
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

    public void setRangeStyle(CellSpan range, com.selnotia.core.Style format) {
        RangeStyleCommand style = new RangeStyleCommand(this, range, format);
        style.execute(false);
    }

    @Override
    public void shrink() {
        super.shrink();
        rows.trim();
        rowBreaks.shrink();
        colBreaks.shrink();
    }

    // Sort range.
    // The direct flag: true to sort rows, false to sort columns.
    public void sort(int row1, int col1, int row2, int col2, boolean direct, int[] index) throws com.selnotia.core.BookException {
        sortRange(row1, col1, row2, col2, direct, index, index.length);
    }

    public void sortRange(int row1, int col1, int row2, int col2, boolean direct, int[] index, int len) throws com.selnotia.core.BookException {
        // Set before the length check, so a call with no keys leaves the count at 0 and returns
        // without touching the sheet.
        sortKeyCount = len;
        if (len <= 0) {
            return;
        }

        applyAcrossRange(row1, col1, row2, col2);

        sortKeys = index;

        CellSpan range = new CellSpan(row1, col1, row2, col2);
        dataRange = range;
        sortByRows = direct;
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
            CellSpan range2 = new CellSpan();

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
                    throw new com.selnotia.core.BookException((short) 62);
                }

                if (walker.cell.isFormula()) {

                    if (walker.cell.isArrayMember()) {
                        throw new com.selnotia.core.BookException((short) 63);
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
            sortOrder = new int[size];

            int[] cellArray = sortOrder;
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
            com.selnotia.sheet.link.HyperlinkSet cache = com.selnotia.sheet.link.HyperlinkSet.forRange(this, range);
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
        } catch (OutOfMemoryError error) {
            // Caches are released before rethrowing so the workbook can recover memory after a
            // failed sort.
            book.releaseCaches();
            throw error;
        } finally {
            dataRange = null;
            sortKeys = null;
            sortOrder = null;
        }

    }

    public com.selnotia.core.CellValue evaluateCell(Cell cell, int i, int j, com.selnotia.core.ParseOptions options) {
        return book.getParser().evaluate(cell.getFormula(), book, this, i, j, options);
    }
}
