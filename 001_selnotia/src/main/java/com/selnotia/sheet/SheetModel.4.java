package com.selnotia.sheet;
import com.selnotia.Sheet;
import com.selnotia.core.BookException;
import com.selnotia.core.CalcEngine;
import com.selnotia.core.CopyContext;
import com.selnotia.core.CopyHandler;
import com.selnotia.core.CopyItem;
import com.selnotia.core.CopyResult;
import com.selnotia.core.Encoders;
import com.selnotia.core.Errors;
import com.selnotia.core.Lexer;
import com.selnotia.core.ObjectList;
import com.selnotia.core.SheetBase;
import com.selnotia.core.TextBuffer;
import com.selnotia.core.TextChars;
import com.selnotia.core.TextEncoder;
import com.selnotia.shape.Shape;
import com.selnotia.io.Encoder;
import com.selnotia.util.Collections;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

public class SheetModel extends SheetBase implements Sheet {
    private RowWalker batch;
    private PasteOperation cellIndex2;
    public CellSpan selection;                      // bounds of the used area of the sheet
    public TextBuffer textBuffer;                   // reusable buffer for cell text
    public Lexer borderStore;                       // reusable formula lexer
    ShapeProperties[] formatCache;
    ShapeProperties[] formatBackup;
    boolean flagged;
    int[] indexTable;
    int counter;
    private CellSpan tempSpan;
    SheetModel refSheet;                            // target of a resolved reference
    int refRow;
    int refCol;
    public final Workbook book;                     // the book owning this sheet
    int sheetId;
    int sheetIndex;
    public boolean gridVisible;                     // lotus evaluation mode
    boolean protectedFlag;
    int activeRow;                                  // allowed actions while protected
    boolean hasChanges;
    short defaultOptions;                           // password hash
    short defaultColWidth;                          // hidden state
    public short sheetType;
    String sheetName;                               // top left text
    RowTextList headerFooter;                       // row texts
    RowTextList colBreaks;                          // column texts
    String sheetName2;                              // sheet name
    String codeName;
    public InfoList rowInfos;
    public InfoList colInfos;
    public RowBlock.Factory cellStoreFactory;
    private CalcEngine calcEngine;
    public final ObjectList cellIndex;              // graphic objects of the sheet
    public final MergeIndex mergeIndex;
    public final MergeIndex clipMergeIndex;

    public class SheetCopyHandler extends CopyHandler {
        public final SheetModel getSheet() {
            return SheetModel.this;
        }

        @Override
        public CopyResult createCopy(CopyContext context) {
            // The new handler belongs to a new sheet instance made from this one, not to this
            // sheet.
            return ((SheetModel) getSheet().newInstance(context)).new SheetCopyHandler(this, context);
        }

        @Override
        public void copyFrom(CopyItem source, CopyContext context) {
            SheetCopyContext options = (SheetCopyContext) context;
            SheetCopyHandler handler = (SheetCopyHandler) source;
            // A new context is built for this pair of sheets; only the marked state is taken from
            // the given one.
            SheetCopyContext sheetContext = new SheetCopyContext(getSheet(), handler.getSheet());
            if (options.isMarked()) {
                sheetContext.mark();
            }
            getSheet().copy(((SheetCopyHandler) source).getSheet(), sheetContext);
        }

        @Override
        public int compare(CopyItem other) {
            // Only identity counts: 0 for the same handler, 1 for any other, so this is no
            // ordering.
            return other != this ? 1 : 0;
        }

        SheetCopyHandler() {}

        protected SheetCopyHandler(SheetCopyHandler original, CopyContext context) {
            super(original, context);
        }
    }

    public static class MergeChecker {
        protected boolean check(MergedRange range, MergedRange.Change change) throws LockedRangeException {
            // Same rule as the merge step of checkLocked: only ranges not wholly inside the change
            // are adjusted. The result is always true.
            if (!range.isWithin(change.firstRow(), change.firstCol(), change.lastRow(), change.lastCol())) {
                range.apply(change);
            }
            return true;
        }
    }

    private class MergeBatch extends MergedRange.Task {
        @Override
        protected void finish() {
            // The count is read before super.finish() runs, so the change event depends on work
            // pending when finishing began.
            boolean hadPending = pendingCount() > 0;
            super.finish();
            if (hadPending) {
                SheetModel.this.eventSink.fireChanged();
            }
        }
    }
    private ArrayList pendingItems;

    public String getFormattedText(int row, int col) throws BookException {
        // The text is built in the shared buffer and copied to a String before the buffer is
        // reused.
        getFormattedCellText(row, col, true, textBuffer);
        return textBuffer.toString();
    }

    public String getFormula(int row, int col) throws BookException {
        return getFormulaText(row, col, book.getContext().withFlags(536870912));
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
        return rs != null ? rs.lastCol() : -1;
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
        return rs != null ? rs.lastDataCol() : -1;
    }

    public int getLastDataRow() {
        computeBounds(selection, true);
        return selection.getRow2();
    }

    public boolean getLogical(int row, int col) throws BookException {
        return hasCellValue(row, col, true);
    }

    public String getName() {
        return sheetName2;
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
        return getNumberValue(row, col, true);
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
        return headerFooter.get(row);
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
        return sheetName;
    }

    public short getType(int row, int col) {
        // Returns 0 for no cell, 1 number, 2 logical, 3 text, 4 error, negated for formulas; a
        // formula cell of none of those kinds stays 0. Reading a cell that needs recalculation
        // also sets the book's recalc flag.
        Cell cell = getCell(row, col);
        short result = 0;
        if (cell != null) {
            if (cell.needsRecalc())
                book.setRecalcFlag(true);

            if (cell.isNumber())
                result = 1;
            else if (cell.isLogical())
                result = 2;
            else if (cell.isText())
                result = 3;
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
        getPainter().remove(gr.getShape());
    }

    public void setArrayFormula(int row1, int col1, int row2, int col2, String f) throws BookException {
        try {
            // The lexer is shared by the sheet, so parsing and applying happen back to back.
            // Runtime failures of either step are reported as BookException.
            borderStore.parse(f);
            setArrayFormulaRange(row1, col1, row2, col2, borderStore, book.getContext().withFlags(536870912));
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
        if (getColInfo(col).isCollapsed() != collapse)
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
            passwordHash = PasswordHasher.hash(buf, pr.encode(buf, chars, 0, chars.length), false);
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
        setEntryAt(null, getBook().getContext().getRefSpan(), row, col, textBuffer.wrap(text));
    }

    public void setEntry(String ref, String text) throws BookException {
        // resolveReference fills refSheet, refRow and refCol, which may point to another sheet.
        // They are cleared only after the write succeeds.
        resolveReference(ref);
        refSheet.setEntry(refRow, refCol, text);
        clearReference();
    }

    public void setFormula(int row, int col, String str) throws BookException {
        borderStore.parse(str);
        setCellFormula(row, col, false, borderStore, false, book.getContext().withFlags(536870912));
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
        if (getRowInfo(row).isCollapsed() != collapse)
            rowInfos.setCollapsed(row, collapse);
    }

    public void setRowText(int row, String text) throws BookException {
        headerFooter.set(row, text);
        if (text == null)
            headerFooter.shrink();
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
        sheetName = text;
        refreshAll(false, false);
    }

    public void setHeadlessSheetViewInfo(SheetViewInfo sheetviewinfo) {
        getViewSettings().apply(sheetviewinfo);
        // The calc flag is cleared after the view settings are applied.
        book.setCalcFlag(false);
    }

    public boolean isCellLocked(int row, int col) {
        Cell cell = getCell(row, col);
        ShapeProperties format;
        if (cell == null) {
            // row format first, column format when the row has none
            format = getRowInfo(row).getFormat();
            if (!format.isSet()) {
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
                    if (lastCol > colStore.lastCol()) {
                        lastCol = colStore.lastCol();
                    }
                    for (; vCol <= lastCol; vCol++) {
                        Cell cell = colStore.cells[vCol];
                        if (protectedCells) {
                            ShapeProperties fr;
                            if (cell == null) {
                                fr = getRowInfo(vRow).getFormat();
                                if (!fr.isSet())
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
                    ShapeProperties format = getRowInfo(vRow).getFormat();
                    if (format.isSet()) {
                        if (format.isLocked())
                            throw new ProtectionException(ProtectionException.CELL_LOCKED);
                    } else if (vCol <= savLastColBlock) {
                        int blockEnd = savLastColBlock;
                        // Column formats are the same for every row, so columns from vCol to
                        // blockEnd are walked once. Later rows only walk columns before them,
                        // which keeps savLastColBlock at or below its previous value.
                        savLastColBlock = vCol - 1;
                        do {
                            ColumnInfo colInfo = getColInfo(vCol);
                            if (colInfo.getFormat().isLocked())
                                throw new ProtectionException(ProtectionException.CELL_LOCKED);
                            // getLastIndex() ends a run of columns that share one ColumnInfo, so
                            // each run is tested once rather than column by column.
                            vCol = colInfo.getLastIndex() + 1;
                        } while (vCol <= blockEnd);
                    }
                }
            }
            // rows after the last stored row
            if (protectedCells) {
                ColumnInfo rowInfo;
                // vRow continues from the first loop and jumps over runs of rows that share one
                // row info.
                for (; vRow <= row2; vRow = rowInfo.getLastIndex() + 1) {
                    rowInfo = getRowInfo(vRow);
                    if (rowInfo.getFormat().isSet()) {
                        if (rowInfo.getFormat().isLocked())
                            throw new ProtectionException(ProtectionException.CELL_LOCKED);
                    } else if (col1 <= savLastColBlock) {
                        ColumnInfo colInfo;
                        for (int vCol = col1; vCol <= savLastColBlock; vCol = colInfo.getLastIndex() + 1) {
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
            MergedRange.Change change = MergedRange.Change.of(this, row1, col1, row2, col2);
            Collections.RecordIterator iter = mergeIndex.search(null, row1, col1, row2, col2);
            for (MergedRange ref = null; iter.hasNext(); ) {
                ref = (MergedRange) iter.next();
                // A merged range lying entirely inside the target range is left alone; only ranges
                // that cross its border get the change applied.
                if (!ref.isWithin(row1, col1, row2, col2))
                    ref.apply(change);
            }
            // Both iterators are closed only after the loop; a handler that throws leaves the
            // iterator open.
            iter.close();
        }
        if ((flags & 0x38) != 0) {
            boolean intersect = (flags & 8) != 0;
            boolean overlap = (flags & 0x10) != 0;
            boolean within = (flags & 0x20) != 0;
            Collections.RecordIterator iter = clipMergeIndex.search(null, row1, col1, row2, col2);
            for (RangeHandler lock = null; iter.hasNext(); ) {
                lock = (RangeHandler) iter.next();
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
        runRangeBatch(row1, col1, row2, col2, deleterow, options, cleartype, cecin, true, false, false);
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

    private void runRangeBatch(int row1, int col1, int row2, int col2, boolean recalc, short shift, short flags,
            boolean clearFormats, boolean updateDownStream, boolean clipboardMode, boolean allRanges)
            throws ProtectionException, LockedRangeException {
        beginRangeBatch(row1, col1, row2, col2, recalc, shift, flags, clearFormats, updateDownStream, clipboardMode, allRanges);
        commitRangeBatch();
    }

    public void commitRangeBatch() {
        // beginRangeBatch must have run first, since batch is null otherwise. The batch is
        // released afterwards even though run() may have changed cells.
        batch.run();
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

    public void beginPaste(RangeRef src, Sheet srcSheet, RangeRef dst, Sheet dstSheet, short how, boolean hRange,
            short shiftType, boolean linked, boolean paste, boolean clipboardMode)
            throws ProtectionException, LockedRangeException, CalcException {
        cellIndex2 = new PasteOperation(src, srcSheet, dst, dstSheet, how, hRange, shiftType, linked, paste, clipboardMode);
    }

    public void endCopyOperation() {
        if (cellIndex2 != null) {
            cellIndex2.release();
            cellIndex2 = null;
        }
    }

    public void copyRange(RangeRef src, Sheet srcSheet, RangeRef dst, Sheet dstSheet, short how, boolean hRange,
            short type, boolean linked) throws BookException {
        // Same as pasteRange with paste set to false.
        pasteRange(src, srcSheet, dst, dstSheet, how, hRange, type, linked, false);
    }

    public void pasteRange(RangeRef src, Sheet srcSheet, RangeRef dst, Sheet dstSheet, short how, boolean hRange,
            short shiftType, boolean linked, boolean paste)
            throws ProtectionException, LockedRangeException, FormulaException, CalcException {
        beginPaste(src, srcSheet, dst, dstSheet, how, hRange, shiftType, linked, paste, false);
        commitChanges();
    }

    public void pasteRangeNow(RangeRef src, Sheet srcSheet, RangeRef dst, Sheet dstSheet, short how, boolean hRange,
            short shiftType, boolean linked, boolean paste, boolean clipboardMode) throws BookException {
        beginPaste(src, srcSheet, dst, dstSheet, how, hRange, shiftType, linked, paste, clipboardMode);
        commitChanges();
    }

    public void commitChanges() throws ProtectionException, LockedRangeException, FormulaException, CalcException {
        // beginPaste must have run first; the operation is released once it has executed.
        cellIndex2.execute();
        endCopyOperation();
    }

    public ColumnInfo getColInfo(int idx) {
        return colInfos.getInfo(idx);
    }

    public ColumnInfo getRowInfo(int row) {
        return rowInfos.getInfo(row);
    }

    public ShapeProperties getTmpFormat(Cell cell, int row, int col, int mask) {
        // A cell's own format takes priority; the computed format is used only for empty
        // positions.
        return cell == null ? getTmpFormat(row, col, mask) : cell.format;
    }

    @Override
    public void clear() {
        clearSheet(false);
    }

    @Override
    protected CopyResult instantiate(CopyContext context) {
        return new SheetModel(this, context);
    }
}
