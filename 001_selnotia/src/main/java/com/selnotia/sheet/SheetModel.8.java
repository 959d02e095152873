package com.selnotia.sheet;

import com.selnotia.Sheet;
import com.selnotia.common.Collections;
import com.selnotia.common.ColorRecord;
import com.selnotia.common.FontProperties;
import com.selnotia.common.Palette;
import com.selnotia.core.AbstractSheet;
import com.selnotia.core.BookException;
import com.selnotia.core.CopyContext;
import com.selnotia.core.CopyNode;
import com.selnotia.core.CopyTarget;
import com.selnotia.core.ErrorCode;
import com.selnotia.core.Format;
import com.selnotia.core.Lexer;
import com.selnotia.core.NodeCopier;
import com.selnotia.core.ObjectList;
import com.selnotia.core.Sheet2;
import com.selnotia.core.TextBuffer;
import com.selnotia.shape.Shape;
import com.selnotia.drawing.ShapeList;
import com.selnotia.sheet.cell.Hyperlink;
import com.selnotia.sheet.cell.HyperlinkSet;
import com.selnotia.sheet.pivot.SheetImpl;
import com.selnotia.util.CharReader;
import com.selnotia.util.Iterators;
import java.util.Iterator;

/**
 * SheetModel is the representation of one worksheet within a workbook.
 */
public class SheetModel extends AbstractSheet implements Sheet {
    public final Workbook book;
    private PasteOperation cellIndex2;
    public CellSpan selection;
    public TextBuffer textBuffer;
    boolean dirty;
    int[] rowHeights;
    SheetModel owner;
    int firstRow;
    int firstCol;
    int sheetIndex;
    int viewMode;
    boolean locked;
    short zoom;
    short tabColor;
    public short options;
    String name;
    PageBreaks rowBreaks;
    PageBreaks colBreaks;
    String codeName;
    String comment;

    public AxisInfo rowInfos;
    public AxisInfo colInfos;
    public RowBlock.Observer rowObserver;
    private ObjectList hyperlinks;
    private ObjectList pivotSheets;
    RangeFormatWriter drawingObjects;
    public final ObjectList cellIndex;
    public final RangeIndex mergeIndex;
    boolean frozen;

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
    private CellSpan cachedRange, sourceFormat;

    /**
     * Creates the missing cells of the range (r1, c1)-(r2, c2) with the given format.
     */
    public void fillCellsWith(int r1, int c1, int r2, int c2, ShapeProperties format) {
        // Existing cells keep their format and style. Only null slots get a new cell with format
        // and the default style index.
        int fid = book.styleTable.defaultIndex();
        ensureColCapacity(r2);
        for (int i = r1; i <= r2; i++) {
            RowBlock r = ensureRow(i);
            r.ensureColumns(c2);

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
        if (row <= lastRowIndex() && getRowAt(row) != null) {
            setRowAt(row, (RowBlock) null);
        }
    }

    boolean hasCellBound(ShapeProperties format) {
        // colInfos must hold at least one entry. Returns true as soon as one column's format
        // differs from format.
        ColumnInfo f = colInfos.getFirst();
        do {
            if (format != f.getFormat()) {
                return true;
            }
        } while ((f = f.next) != null);
        return false;
    }

    private ShiftOperation layoutState;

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
            layoutState.finish();
            layoutState = null;
        }
    }

    /**
     * Prepares a shift operation and runs it at once.
     */
    public void startAutoTaskNow(int nr, int nt, int na, int ns, int dr, int dt, boolean remainingColumn, boolean remainingRow, boolean repeatParts, boolean autoExpand, int autoValidate) throws SheetEditException, SheetStateException, FormulaException {
        beginAutoTask(nr, nt, na, ns, dr, dt, remainingColumn, remainingRow, repeatParts, autoExpand, autoValidate);
        runAutoTask();
    }

    /**
     * Runs the pending shift operation.
     */
    public void runAutoTask() throws SheetEditException, SheetStateException, FormulaException {
        // Requires a prior beginAutoTask. If run() throws, endAutoTask is skipped and the
        // operation stays pending.
        layoutState.run();
        endAutoTask();
    }

    /* reads delimited text into the cells starting at the top-left corner of cr */
    void importCsv(CellRange cr, CharReader reader, boolean emptyCells, boolean fmt) throws Exception {
        // Reads the input twice, so reader must support reset(). A read of 0 means end of input,
        // which means a NUL character also ends it. CR, LF and CR LF each end one line.
        int c = '\t';
        char f;
        if ((f = book.csvDelimiter) == 0) {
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
        // This pass counts the lines and the field count of the widest line. Delimiters between
        // double quotes are not counted. Example: three lines whose widest is a,"b,c",d have 3
        // fields, so starting at (2, 1) cr becomes (2, 1)-(4, 3).
        int rows = 0, wmax = 1;
        int i = reader.read();
        while (i != 0) {
            rows++;
            int w = 1, ins = 0;
            do {
                if (i == '"') {
                    ins = (ins == 0 ? 1 : 0);
                }
                if ((i == '\n') || (i == '\r')) {
                    break;
                }
                if ((i == c) && (ins == 0)) {
                    w++;
                }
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
                ensureColCapacity(cr.getRow2());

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
                        // line breaks end a field only outside quotes.
                        for (; ; ) {
                            if (f1 == '"') {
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
                                r.reserveColumns(cr.getCol2());
                                cell = new Cell(this, getDefaultFormat(row, col));
                                cell.setStyleIndex(o);

                                if (number
                                        || (cell.format.numberFormat.getType() == 8)
                                        || (!cell.parseValue(book.valueParser, lex, (emptyCells ? null : fbuf)))) {
                                    cell.setText(lex);
                                }
                                r.setCell(col, cell);
                            } else {
                                cell = getOrCreateCell(row, col, false, true, false);

                                if (number
                                        || (cell.format.numberFormat.getType() == 8)
                                        || (!cell.parseValue(book.valueParser, lex, (emptyCells ? null : fbuf)))) {
                                    cell.setText(lex);
                                }
                            }
                            // A format reported by the parser is applied to this one cell when it
                            // differs from the cell's current format.
                            if ((!emptyCells) && (fbuf[0] >= 0)) {
                                Format f2 = book.getFormat(fbuf[0]);
                                if (f2 != cell.format.numberFormat) {
                                    setRangeFormat(
                                            new CellSpan(row, col),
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
                    rowObserver.rowChanged(row);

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
        if (last > lastRowIndex()) {
            last = lastRowIndex();
        }
        for (int i = first; i <= last; ) {
            rowObserver.rowChanged(i++);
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

    public CellSpan getMergedCell(int row, int col) {
        return ((CellSpan) mergeIndex.find(row, col,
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
            setRangeFlagsWithSize(row1, col1, row2, col2, false, false);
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
        return mergeIndex.iterateAll(MergedRange.KEY);
    }

    /**
     * Returns an iterator of the merged cell ranges within the given range
     */
    public Collections.RecordIterator getMergedCellsIn(int startRow, int startCol, int endRow, int endCol) {
        return mergeIndex.iterate(MergedRange.KEY,
                startRow, startCol, endRow, endCol);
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
            // deleteHyperlink is what stores the new link. With overwrite, renderHyperlinks then
            // gives the range the underlined link font.
            deleteHyperlink(h, updateRanges);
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
                CellSpan lcr = link.getRange();
                return (lcr.intersects(minRow, minCol, maxRow, maxCol));
            }
        }
        );
        CellSpan r = new CellSpan(minRow, minCol, maxRow, maxCol);
        while (iterator.hasNext()) {
            Hyperlink link = (Hyperlink) iterator.next();
            removeHyperlink(link);
            if (shiftCell) {
                RangeList rl = new RangeList(link.getRange());
                rl.subtract(r);
                int len = rl.size();
                for (int i = 0; i < len; i++) {
                    CellSpan range = rl.get(i);
                    try {
                        addHyperlinkDefault(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), link.getAddress(), link.getType(), link.getTextMark());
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
    private void deleteHyperlink(final Hyperlink hl, boolean updateRanges) {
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
            RangeList rl2 = (RangeList) rl.clone(new CloneSource());
            rl2.normalize();
            if (cnt != rl2.size()) {
                h = null;
                for (int i = 0; i < cnt; i++) {
                    CellSpan
                            r = rl.get(i);
                    if (rl2.contains(r)) {
                        rl2.remove(r, true);
                    } else {
                        reapplyHyperlinksAt(false, r);
                    }
                }
                cnt = rl2.size();
                for (int i = 0; i < cnt; i++) {
                    CellSpan range = rl2.get(i);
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
        deleteHyperlink(h, false);
    }

    private void renderHyperlinks(int r1, int c1, int r2, int c2) throws SheetEditException, SheetStateException, FormulaException, BookException {
        // The writer is built on the first call and reused afterwards.
        if (drawingObjects == null) {
            FontProperties pr = new FontProperties(book.getEngine());
            pr.setFont(book.getDefaultFont());
            Palette pal = book.getPalette();
            ColorRecord color = new ColorRecord(pal.adjust(pal.getColor(64), 8));
            pr.setColor(color);
            pr.underline = true;

            drawingObjects = new RangeFormatWriter(book);
            drawingObjects.setOverwrite(false);
            drawingObjects.setFont(pr);
        }
        drawingObjects.apply(this, r1, c1, r2, c2);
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
            Collections.RecordIterator i = mergeIndex.iterate(null, insr, insc,
                    1073741824, 32768);
            while (i.hasNext()) {
                MergedRange b = (MergedRange) i.next();
                if (b.isActive() && (((row) && !b.isFixed(false)) || ((col) && !b.isFixed(true)))) {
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
            Collections.LongRangeIterator indexIterator =
                    mergeIndex.iterateFrom(null, insc, inssr,
                            32767L, 1073741823L);
            while (indexIterator.hasNext()) {
                MergedRange b = (MergedRange) indexIterator.next();
                if (b.isActive() && ((row) && !b.isFixed(false) || ((col) && !b.isFixed(true)))) {
                    mergeIndex.remove(b);
                    b.endShift(row, col, inssr, insc);
                    mergeIndex.insert((Collections.Entry) b);
                }
            }
        }
        activeIndex--;
    }

    private int activeIndex;
    int defaultFontSize, colCount, defaultColWidth2;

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
     * Each seek overwrites index and offset on the shared AxisInfo, so both must be read before
     * the next seek. Offsets are narrowed to short.
     */
    public void setAnchorPosition(ClientAnchor coord, long x1, long y1, long x2, long y2) {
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
    public void setAnchorPositionRounded(ClientAnchor coord, long x1, long y1, long x2, long y2) {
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

    public RangeFormatWriter getCellFormat(int r1, int c1, int r2, int c2) throws BookException {
        return getCellFormat(new CellSpan(r1, c1, r2, c2));
    }

    public RangeFormatWriter getCellFormat(RangeArea2 cr) throws BookException {
        return book.getCellFormat(sheetIndex, cr.getRow1(), cr.getCol1(), sheetIndex, cr.getRow2(), cr.getCol2());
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

    public void addPivotSheet(SheetImpl p) {
        pivotSheets.add((Object) p);
    }


    public void removePivotSheet(SheetImpl p) {
        pivotSheets.remove(p);
    }

    /**
     * SheetCopier copies this sheet
     */
    public class SheetCopier extends NodeCopier {
        public final SheetModel sheet() {
            return SheetModel.this;
        }

        @Override
        public CopyNode createNode(CopyContext ct) {
            SheetModel sheet = (SheetModel) sheet().newInstance(ct);
            return sheet.new SheetCopier(this, ct);
        }

        @Override
        public void copyTo(CopyTarget target, CopyContext ct) {
            CloneSource mclone = (CloneSource) ct;

            SheetCopier copier = (SheetCopier) target;
            CloneSource part = new CloneSource(sheet(), copier.sheet());

            // The sheet-clone flag of the outer context carries over to the per-sheet context.
            if (mclone.isSheetClone()) {
                part.markSheetClone();
            }

            sheet().copy(((SheetCopier) target).sheet(), part);
        }

        @Override
        public int compare(CopyTarget other) {
            // Only the same copier compares equal. Every other target compares as 1.
            return ((other != this) ? 1 : 0);
        }

        SheetCopier() {
        }

        protected SheetCopier(SheetCopier source, CopyContext ct) {
            super(source, ct);
        }
    }

    public static class MergeAreaVisitor {
        protected boolean visit(MergedRange range, MergedRange.Area area) throws SheetStateException {
            // Adds area only when range does not already cover it. Always returns true.
            if (!range.covers(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2())) {
                range.addArea(area);
            }
            return true;
        }
    }

    // repaints the view after a non-empty batch was flushed
    private class RepaintingBatch extends MergedRange.Batch {
        @Override
        protected void flush() {
            // Size is read before super.flush(), so the repaint depends on whether the batch held
            // entries before flushing.
            boolean changed = size() > 0;
            super.flush();
            if (changed) {
                SheetModel.this.viewListener.repaint();
            }
        }
    }
}
