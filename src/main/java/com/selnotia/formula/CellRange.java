/*
 * Represents one formula operand that is either a plain value (number, text, boolean, error) or a
 * reference to a cell, an area, several areas, a span of sheets, an array or a data source, with
 * the inherited type code selecting which fields matter. Evaluation first dereferences, loading
 * cells from SheetData or picking an array element at the interpreter's cursor, then coerces in
 * place and records failures with setError. Arrays live in defaultValues (type 10) or
 * pendingValues (type 9), and getActiveValues chooses between them. Range helpers count, index and
 * collect cells along one dimension, optionally skipping hidden rows or columns.
 */
package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRangeRef;
import com.selnotia.biff.CellSource;
import com.selnotia.biff.MultiRange;
import com.selnotia.biff.RowNode;
import com.selnotia.biff.SheetData;
import com.selnotia.math.DoubleCodec;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.NestedArray;
import com.selnotia.util.StringParser;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/*
 * Value types held in 'type': 1 number, 2 text, 3 boolean, 5 single cell,
 * 6 area, 7 multi range, 8 sheet range, 9 pending array, 10 array result,
 * 11 data source.
 */
public class CellRange extends MatrixCell implements CellSource {

    /**
     * Workbook used by sheet ranges (type 8); toCellRange resolves firstSheet and lastSheet to
     * sheets through it, and setSheetRange does not touch the sheet field.
     */
    public BiffBook table;
    /**
     * Sheet that single cells, areas and multi ranges read from; when it is null, dereferencing a
     * cell sets error 4 and most range helpers return nothing.
     */
    public SheetData sheet;

    /**
     * Sheet indices of a sheet range, stored in ascending order by setSheetRange.
     */
    public int firstSheet;
    public int lastSheet;
    /**
     * Matrix read while the type is 9. markPending points it at defaultValues, and copyCellFrom
     * points it at the source operand's active matrix, so the same matrix object can be shared by
     * two operands.
     */
    public Matrix pendingValues;
    /**
     * List of rectangles for type 7; kept across clear() so that later multi-range values can
     * reuse it.
     */
    public MultiRange multiRange;
    /**
     * Matrix that belongs to this operand for array results; getOrCreateValues creates it lazily,
     * while clear() and resetValue() set it to null.
     */
    public Matrix defaultValues;
    /**
     * Links to neighbouring operands; getParent returns next.
     */
    public CellRange prev;
    public CellRange next;
    public int index;
    /**
     * Inclusive bounds. setCellRef sets only firstRow and firstCol, so lastRow and lastCol hold
     * meaningful values only for areas, sheet ranges, or a cell after prepareForEdit.
     */
    public int firstCol;
    public int lastCol;
    public int firstRow;
    public int lastRow;
    ChooseFunction helper;
    /** The branches an array index of CHOOSE selects, one bit each. */
    TextBuffer branchSet;
    /**
     * Interpreter given at construction; evaluateDefault passes it to evaluate.
     */
    public FormulaInterpreter context;
    /**
     * Passed on to text formatting and number parsing.
     */
    public CacheOwner owner;

    /**
     * Boolean flags, uses the lower bits of firstRow
     */

    private static final int INDIRECT_FLAG     = 0x00000001;
    private static final int DIRTY_FLAG        = 0x00000002;

    /**
     * Function attached by setDataSource together with type 11.
     */
    public BaseFunction dataSource;

    public final Matrix getDefaultValues() {
        return defaultValues;
    }

    public final Matrix getPendingValues() {
        return pendingValues;
    }

    /**
     * Records only the interpreter and the owner; a setter such as setCellRef, setRangeRef or
     * setSheetRange must run before the operand refers to anything.
     */
    public CellRange(FormulaInterpreter state, CacheOwner owner) {
        this.context = state;
        this.owner = owner;
    }

    @Override
    public Copyable2 newInstance(CopyInfo info) {
        // Instances are not created through the copy framework; copy() and copyCellFrom() fill an
        // existing instance instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Packs the two flags into firstRow as bits 0x1 (indirect) and 0x2 (dirty), writing over the
     * whole field; hasDirtyFlag reads the second bit back.
     */
    public void setFlags(boolean indirect, boolean dirty) {
        int bits = 0;
        if (indirect) {
            bits |= INDIRECT_FLAG;
        }
        if (dirty) {
            bits |= DIRTY_FLAG;
        }
        firstRow = bits;
    }

    public boolean hasDirtyFlag() {
        return (firstRow & DIRTY_FLAG) != 0;
    }

    /**
     * Appends the rectangles of mv to this operand's multi range, first turning a cell or an area
     * into a one-entry multi range. Joining requires equal tags; a tag mismatch, or a current
     * value that is not a reference, sets error 3. An allocation failure sets error 7.
     */
    public void setMultiValue(final MultiRange mv) {
        try {
            if (type != 7) {
                if (multiRange == null) {
                    multiRange = new MultiRange();
                }
                // Cleared first because fillMultiRange adds to the list, and entries left from an
                // earlier use would otherwise be merged in.
                multiRange.clear();
                // The && short-circuits, so for a text, number or other non-reference value the
                // tag is never compared and the else branch sets error 3.
                if (fillMultiRange(multiRange) && multiRange.tag == mv.tag) {
                    multiRange.addAll(mv);
                } else {
                    setError((short) 3);
                    return;
                }
                // The type changes only after the append has succeeded, so isMultiRange stays
                // false on every failure path.
                type = 7;
            } else {
                // Already a multi range: mv is appended directly, under the same tag rule.
                if (multiRange.tag == mv.tag) {
                    multiRange.addAll(mv);
                } else {
                    setError((short) 3);
                }
            }
        } catch (OutOfMemoryError oom) {
            setError((short) 7);
        }
    }

    /**
     * Wraps a scalar or a single-cell value into a 1x1 array result. Areas, multi ranges, sheet
     * ranges and arrays are left unchanged.
     */
    public void flushToSheet() {
        if (type != 9 && type != 10 && type != 6 &&
            type != 7 && type != 8) {
            // A single cell loads its value here, so element (0,0) receives the value and not the
            // reference.
            resolveValue(null);

            // resizeArray goes through getOrCreateValues, which forces type 10. The type is saved
            // and restored so that assign copies the scalar with its own kind, and type 10 is set
            // again after the copy.
            final short saveType = (short) type;
            final Matrix arr = resizeArray(1, 1);
            type = (byte) saveType;

            arr.get(0, 0).assign(this);
            type = 10;
        }
    }

    /**
     * Turns this value into an array result; an area is read from the sheet
     * into the array, a pending array is copied.
     *
     * @return always true.
     */
    public boolean writeToSheet() {
        if (type == 10) {
            return true;
        }

        // An area with a sheet is given a matrix of its own size. Whole-extent sizes are clipped
        // to the sheet's used part: a row count of 1073741824 becomes getLastRow()+1, and a column
        // count of 32768 becomes getLastCol()+1. For example, rows 0..1073741823 on a sheet whose
        // last row is 9 give 10 rows.
        if (isArea() && sheet != null) {
            int tempRows = getRowCount();
            int tempCols = getColCount();
            if (tempRows == 1073741824) {
                tempRows = sheet.getLastRow() + 1;
            }
            if (tempCols == 32768) {
                tempCols = sheet.getLastCol() + 1;
            }
            // resizeArray runs before setValues and leaves the type at 10, so afterwards this
            // operand is an array result that holds the area's size.
            sheet.setValues(firstRow, firstCol, firstRow - 1 + tempRows, firstCol - 1 + tempCols, resizeArray(tempRows, tempCols));
            return true;
        }

        // If pendingValues is a different matrix, it is copied into this operand's own
        // defaultValues (getOrCreateValues sets type 10). If it is already defaultValues, changing
        // the type is enough.
        if (type == 9) {
            if (pendingValues != defaultValues) {
                getOrCreateValues().copyFrom(pendingValues);
            }
            else {
                type = 10;
            }
            return true;
        }

        // Remaining values are wrapped as in flushToSheet: resolve, save the type around
        // resizeArray, assign into (0,0), then set type 10.
        resolveValue(null);
        final short saveType = (short) type;
        final Matrix newValues = resizeArray(1, 1);
        type = (byte) saveType;

        newValues.get(0, 0).assign(this);
        type = 10;
        return true;
    }

    /**
     * Same as writeToSheet(); the state is not used.
     *
     * @return always true.
     */
    public boolean writeWithContext(FormulaInterpreter state) {
        if (type == 10) {
            return true;
        }

        // Uses the same size clipping as writeToSheet. Both branches below call setValues with the
        // same bounds and a matrix resized to the same dimensions, so the size test does not
        // change what is written.
        if (isArea() && sheet != null) {
            int tempRows = getRowCount();
            int tempCols = getColCount();
            if (tempRows == 1073741824) {
                tempRows = sheet.getLastRow() + 1;
            }
            if (tempCols == 32768) {
                tempCols = sheet.getLastCol() + 1;
            }
            if (tempRows > 10 && tempCols > 10) {
                int sheetIndex = sheet.getSheetNumber();
                String rangeName = sheetIndex + "!" + firstRow + "_" + firstCol + ":" + (firstRow - 1 + tempRows) + "_" + (firstCol - 1 + tempCols);
                Matrix tempValues = resizeArray(tempRows, tempCols);
                sheet.setValues(firstRow, firstCol, firstRow - 1 + tempRows, firstCol - 1 + tempCols, tempValues);
            }
            else {
                sheet.setValues(firstRow, firstCol, firstRow - 1 + tempRows, firstCol - 1 + tempCols, resizeArray(tempRows, tempCols));
            }
            return true;
        }

        // Pending arrays are handled exactly as in writeToSheet.
        if (type == 9) {
            if (pendingValues != defaultValues) {
                getOrCreateValues().copyFrom(pendingValues);
            }
            else {
                type = 10;
            }
            return true;
        }

        resolveValue(null);
        final short saveType = (short) type;
        final Matrix newValues = resizeArray(1, 1);
        type = (byte) saveType;

        newValues.get(0, 0).assign(this);
        type = 10;
        return true;
    }

    /**
     * Converts this value into an array and marks it as pending.
     *
     * @return always true.
     */
    public boolean markPending() {
        // writeToSheet leaves the data in defaultValues as type 10. pendingValues is then aliased
        // to that same matrix, so getActiveValues returns the same matrix before and after the
        // switch to type 9.
        if (type != 9) {
            writeToSheet();
            type = 9;
            pendingValues = defaultValues;
        }
        return true;
    }

    /**
     * Same as markPending(), converting through writeWithContext().
     *
     * @return always true.
     */
    public boolean markPendingWith(FormulaInterpreter state) {
        // Same aliasing as markPending; only the conversion call differs.
        if (type != 9) {
            writeWithContext(state);
            type = 9;
            pendingValues = defaultValues;
        }
        return true;
    }

    /**
     * Evaluates this value to a number that must fit in an int.
     *
     * @return true if success, otherwise the value is set to error 3.
     */
    public boolean checkIntRange(FormulaInterpreter state) {
        // The limits are the int extremes as doubles. For example, 2147483648.0 fails with error
        // 3, while 2147483647.5 passes, because fractional values inside the range are not
        // rejected here.
        boolean isOK = evaluate(state);
        if (isOK) {
            if (number < -2.147483648E9 || number > 2.147483647E9) {
                setError((short) 3);
                isOK = false;
            }
        }
        return isOK;
    }

    /**
     * Uses the default value if empty, otherwise calls checkIntRange().
     *
     * @return true if success.
     */
    public boolean evaluateOrSetInt(FormulaInterpreter state, int defaultValue) {
        // An empty operand skips evaluation altogether and takes defaultValue without any range
        // check.
        if (!isEmpty()) {
            return checkIntRange(state);
        }
        setInt(defaultValue);
        return true;
    }

    /**
     * Evaluates this value as a boolean.
     *
     * @param state          The interpreter state.
     * @param stopAtNonEmpty If true, only a value that already is a boolean succeeds;
     *                       numbers are not converted and nothing further is evaluated.
     * @return true if the value is now a boolean.
     */
    public boolean evaluateChain(final FormulaInterpreter state, final boolean stopAtNonEmpty) {
        if (isBoolean()) {
            return true;
        }
        if (isNumber()) {
            type = 3;
            return true;
        }
        // Reached for values that are neither boolean nor number. resolveValue dereferences a
        // cell, area or array first, so the switch sees the loaded value.
        boolean is_success = false;
        resolveValue(state);
        // The default branch converts through evaluate and then re-enters the switch. For example,
        // with textAsZero off, the text "5" is parsed to number 5, which becomes a boolean on the
        // next pass. Errors, and any non-boolean when stopAtNonEmpty is set, end the loop with
        // false.
        for (; ;) {
            switch (type) {

                case 1: {
                    if (!stopAtNonEmpty) {
                        type = 3;
                        is_success = true;
                    }
                    break;
                }

                case 3: {
                    is_success = true;
                    break;
                }

                default: {
                    if (isError() || stopAtNonEmpty) {
                        break;
                    }
                    evaluate(state);
                    continue;
                }
            }
            break;
        }
        return is_success;
    }

    /**
     * Evaluates this value as a boolean, normalizing the number to 0 or 1.
     */
    public boolean evaluateBool(final FormulaInterpreter state) {
        // Unlike evaluateChain, this method rewrites the stored number. For example, 2.5 becomes 1
        // and -0.0 becomes 0, since -0.0 == 0.0 holds.
        if (isBoolean()) {
            return true;
        }

        boolean is_success = evaluateChain(state, false);
        if (is_success) {
            number = (number == 0.0d) ? 0.0d : 1.0d;
            type = 3;
        }
        return is_success;
    }

    /**
     * Uses the default value if empty, otherwise calls evaluateChain().
     *
     * @param state          The interpreter state.
     * @param defaultValue   The value used if empty.
     * @param stopAtNonEmpty Passed to evaluateChain().
     * @return true if success.
     */
    public boolean evaluateOrSetBool(FormulaInterpreter state, boolean defaultValue, boolean stopAtNonEmpty) {
        if (!isEmpty()) {
            return evaluateChain(state, stopAtNonEmpty);
        }
        setBoolean(defaultValue);
        return true;
    }

    /**
     * Evaluates this value to a number; references are dereferenced,
     * booleans and empty values become numbers and text is parsed.
     *
     * @return true if success.
     */
    public boolean evaluate(FormulaInterpreter state) {
        if (isNumber()) {
            return true;
        }
        // A single cell needs a sheet; without one the result is error 4 and false.
        if (isSingleCell()) {
            if (sheet == null) {
                setError((short) 4);
                return false;
            }
            // When lookupCell returns true, evaluate reports success at once without the coercions
            // below. Otherwise the cell object from getCell is copied in, and the checks below
            // apply to it.
            if (sheet.lookupCell(firstRow, firstCol, this)) {
                return true;
            } else {
                assign(sheet.getCell(firstRow, firstCol));
            }
        } else if (isArea()) {
            // An area yields the cell aligned with the interpreter's cursor, and arrays yield the
            // element at the cursor offset. Misaligned positions become errors 3 or 7.
            moveCursor(state);
        } else if (isArrayResult()) {
            setValueFromArray(state, defaultValues);
        } else if (isPending()) {
            setValueFromArray(state, pendingValues);
        }

        if (isNumber()) {
            return true;
        }

        // Booleans and empty values skip to the end and become numbers by changing only the type,
        // keeping whatever number they hold. For example, a boolean stored with number 1 reads as
        // 1.
        if (!isBoolean() && !isEmpty()) {
            if (isText()) {
                // With the worksheet's textAsZero setting, any text counts as 0 without parsing.
                // Otherwise parseNumber must accept the whole text, or the value falls through to
                // error 3.
                if (state != null && state.worksheet.textAsZero) {
                    type = 1;
                    number = 0;
                    return true;
                }
                if (parseNumber(owner, text, null)) {
                    type = 1;
                    return true;
                }
            }
            // An error already present is kept, so the first error code survives the failed
            // conversion.
            if (!isError()) {
                setError((short) 3);
            }
            return false;
        }

        type = 1;
        return true;
    }

    /**
     * Calls evaluate() with the interpreter given at construction.
     */
    public final boolean evaluateDefault() {
        return evaluate(this.context);
    }

    /**
     * Turns a single cell reference into a one-cell area.
     *
     * @return true if this is now an area with a sheet.
     */
    public boolean prepareForEdit() {
        switch (type) {
            case 5: {
                // Change singleton into an area:
                lastRow = firstRow;
                lastCol = firstCol;
                type = 6;
                break;
            }

            case 6: {
                // Already an area -- do nothing
                break;
            }

            default: {
                if (!isError()) {
                    setError((short) 7);
                }
                return false;
            }
        }
        // Cells and areas both reach this check, so a reference without a sheet fails with error 4
        // even after being turned into an area.
        if (sheet != null) {
            return true;
        }
        setError((short) 4);
        return false;
    }

    /**
     * Evaluates this value to a number that must fit in a short.
     *
     * @return true if success.
     */
    public boolean checkShortRange(FormulaInterpreter state) {
        // Same pattern as checkIntRange with short limits: -32768 passes, 32768 fails with error
        // 3.
        boolean isOK = evaluate(state);
        if (isOK) {
            if (number < -32768.0 || number > 32767.0) {
                setError((short) 3);
                isOK = false;
            }
        }
        return isOK;
    }

    /**
     * Converts this value to text.
     *
     * @return true if success.
     */
    public boolean evaluateText(FormulaInterpreter state) {
        if (isText()) {
            return true;
        }

        // Dereferences first, so a cell that holds text returns true without formatting.
        resolveValue(state);

        if (isText()) {
            return true;
        }
        // With textAsZero, a non-text value is not formatted and gets error 3 instead. Without it,
        // an existing error is left as it is, and false is returned.
        if (state.worksheet.textAsZero) {
            setError((short) 3);
        } else if (!isError()) {
            try {
                // The TextBuffer is reused across conversions and allocated only the first time it
                // is needed.
                if (text == null) {
                    text = new TextBuffer();
                }
                formatText(text, owner);
                type = 2;
                return true;
            }

            catch (OutOfMemoryError e) {
                setError((short) 7);
                return false;
            }
        }
        return false;
    }

    /**
     * Uses the default text if empty, otherwise calls evaluateText().
     *
     * @return true if success.
     */
    public boolean setTextOrEvaluate(FormulaInterpreter state, String defaultValue) {
        if (!isEmpty()) {
            return evaluateText(state);
        }
        setText(defaultValue);
        return true;
    }

    /**
     * Dereferences without coercing. A cell or area loads its value, arrays pick the element at
     * the cursor, infinite numbers become error 6, and multi ranges or sheet ranges, which have no
     * single value, become error 3. Other types are left untouched.
     */
    public void resolveValue(FormulaInterpreter state) {
        switch (type) {

            case 5: {
                if (sheet == null) {
                    setError((short) 4);
                } else {
                    sheet.loadCell(firstRow, firstCol, this);
                }
                break;
            }

            case 1: {
                // The comparisons with the infinities catch both signs. NaN compares false both
                // ways, so it is kept as a number.
                if (number <= Double.NEGATIVE_INFINITY || number >= Double.POSITIVE_INFINITY) {
                    setError((short) 6);
                }
                break;
            }

            case 6: {
                moveCursor(state);
                break;
            }

            case 9: {
                setValueFromArray(state, pendingValues);
                break;
            }

            case 7:
            case 8: {
                setError((short) 3);
                break;
            }

            case 10: {
                setValueFromArray(state, defaultValues);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Evaluates this value to a number in the range 0 to 65535.
     *
     * @return true if success.
     */
    public boolean checkCharRange(FormulaInterpreter state) {
        // Accepts 0 to 65535 inclusive, including fractions: 65535 passes, while 65535.5 and any
        // value isNegative reports fail with error 3.
        boolean isOK = evaluate(state);
        if (isOK) {
            if (isNegative() || number > 65535.0) {
                setError((short) 3);
                isOK = false;
            }
        }
        return isOK;
    }

    /**
     * Uses the default value if empty, otherwise calls checkCharRange().
     *
     * @return true if success.
     */
    public boolean checkOrSetInt(FormulaInterpreter state, int defaultValue) {
        if (!isEmpty()) {
            return checkCharRange(state);
        }
        setInt(defaultValue);
        return true;
    }

    /**
     * Clears data.
     */
    @Override
    public void clear() {
        // Drops the workbook, the sheet and both matrices. The multi-range list is emptied but
        // kept, so setMultiValue and copyCellFrom can reuse it.
        super.clear();
        table = null;
        sheet = null;
        if (multiRange != null) {
            multiRange.clear();
        }
        pendingValues = defaultValues = null;
    }

    /**
     * Returns a negative, zero or positive value. Equal types compare by value: numbers through
     * DoubleCodec, text through the environment's collator, and booleans and errors by the code
     * each holds in number.
     */
    public int compareValues(MatrixCell b, FormulaInterpreter s) {
        if (this.type == b.type) {
            if (isNumber()) {
                return DoubleCodec.compare(this.number, b.number);
            }
            if (isText()) {
                return s.environment.collator.compare(this.text.toString(), b.text.toString());
            }
            if (isBoolean()) {
                return (int) this.number - (int) b.number;
            }
            if (isError()) {
                // Errors compare with a nested ternary that yields exactly -1, 0 or 1. For
                // example, codes 3 and 7 give -1.
                int a = (int) this.number, b1 = (int) b.number;
                return a >= b1 ? a <= b1 ? 0 : 1 : -1;
            }
        }
        else {
            // With textAsZero, numbers and booleans compare by their number, while text and empty
            // values count as 0. For example, text against -1 compares 0 with -1 and returns
            // positive. Any other pairing falls back to the type-code order.
            if (s.worksheet.textAsZero) {
                double a, b1;
                if (isNumber() || isBoolean()) a = this.number;
                else if (isText() || isEmpty()) a = 0d;
                else return type >= b.type ? type <= b.type ? 0 : 1 : -1;
                if (b.isNumber() || b.isBoolean()) b1 = b.number;
                else if (b.isText() || b.isEmpty()) b1 = 0d;
                else return type >= b.type ? type <= b.type ? 0 : 1 : -1;
                return DoubleCodec.compare(a, b1);

            }
            else {
                // Without textAsZero, an empty value equals 0 and equals empty text. For example,
                // empty against 3 compares 0 with 3 and returns negative. Other mixes fall through
                // to the type-code order below.
                if (b.isEmpty()) {
                    if (isNumber()) {
                        return DoubleCodec.compare(this.number, 0d);
                    }
                    else if (isText() && this.text.count == 0) {
                        return 0;
                    }
                }
                else if (isEmpty()) {
                    if (b.isNumber() || b.isBoolean()) {
                        return DoubleCodec.compare(0d, b.number);
                    }
                    else if (b.isText() && b.text.count == 0) {
                        return 0;
                    }
                }
            }
        }
        // Fallback for unmatched type pairs and for same-type values not handled above: the order
        // follows the type code, so a number (1) against text (2) returns -1.
        return type >= b.type ? type <= b.type ? 0 : 1 : -1;
    }

    @Override
    public int compare(Constraint other) {
        return super.compare(other);
    }

    @Override
    public void copy(Constraint other, CopyInfo info) {
        // The cast is unchecked, so other must be a CellRange or a ClassCastException is thrown.
        copyCellFrom((CellRange) other);
    }

    /**
     * Copies a CellRange object.
     */
    public void copyCellFrom(CellRange src) {
        table = src.table;
        sheet = src.sheet;
        firstSheet = src.firstSheet;
        firstRow = src.firstRow;
        firstCol = src.firstCol;
        lastSheet = src.lastSheet;
        lastRow = src.lastRow;
        lastCol = src.lastCol;
        // A multi range copies the source list into this operand's own MultiRange, reusing it when
        // it exists. The type and value then come from super.assign.
        if (src.isMultiRange()) {
            if (multiRange != null) {
                multiRange.copyFrom(src.multiRange);
            } else {
                multiRange = new MultiRange(src.multiRange);
            }
        } else if (src.isArrayType()) {
            type = 9;
            pendingValues = src.getActiveValues();
            return;
        }
        super.assign(src);
    }

    public void copyFromInterface(CellSource src) {
        copyCellFrom((CellRange) src);
    }

    /**
     * Computes the correct offset of an array element and sets
     * this value to it.
     *
     * @param state If set to non-null, contains the cursor.
     * @param arr   The array  containing the evaluated results.
     */
    public void setValueFromArray(FormulaInterpreter state, Matrix arr) {
        // Compute current row and col using cursor:
        int d1 = 0, d2 = 0;
        if (state != null) {
            FormulaCell cursor = state.currentCell;
            if (cursor != null) {
                AddinState ai = cursor.state;
                // Offsets are the cursor's distance from the add-in's first cell. With
                // hasRangeError they come from arrayRow and arrayColumn instead. cursor.state
                // is dereferenced without a check, so it must be set whenever currentCell is.
                if (!state.hasRangeError) {
                    if (ai.isActive()) {
                        d1 = cursor.row - ai.getFirstRow();
                        d2 = cursor.col - ai.getFirstCol();
                        ai.prepare(state, arr, cursor, d1, d2);
                    }
                }
                else {
                    d1 = state.arrayRow;
                    d2 = state.arrayColumn;
                }
            }
        }
        // A dimension of size 1 repeats its only element for every offset. For example, a 1x3
        // array read at cursor offset (2,1) uses row 0 and column 1.
        int numRows = arr.getRowCount();
        if (numRows == 1) {
            d1 = 0;
        }
        int numCols = arr.getColumnCount();
        if (numCols == 1) {
            d2 = 0;
        }
        // An offset at or past the end, for example d1 = 3 in a 3-row array, sets error 7 and
        // leaves the value unread.
        if (d1 >= numRows || d2 >= numCols) {
            setError((short) 7);
            return;
        }

        // Copy values:
        assign(arr.get(d1, d2));
    }

    /**
     * Sets value to the cell of this area at the current cursor position.
     *
     * @param state The interpreter state, may be null.
     */
    public void moveCursor(FormulaInterpreter state) {
        // Picks the cell of this area that lines up with the interpreter's cursor and loads it.
        // With a null state the position starts at 0,0, so only the one-cell rule or areas that
        // contain row or column 0 can match.
        int currentRow = 0, currentCol = 0;
        FormulaCell cursor = null;
        if (state != null) {
            cursor = state.currentCell;

            // Get current position of cursor:
            if (!state.hasRangeError) {
                // The interpreter's row and column are read only while pendingStack is null. With
                // hasRangeError, arrayRow and arrayColumn are instead taken as offsets from the
                // area's own corner.
                if (state.pendingStack == null) {
                    currentRow = state.getRow();
                    currentCol = state.getColumn();
                }
            } else {
                currentRow = firstRow + state.arrayRow;
                currentCol = firstCol + state.arrayColumn;
            }
        }

        // Calculate current row and col relative to this area:
        if (cursor != null && cursor.state.isActive()) {
            if (!state.hasRangeError) {
                currentRow = firstRow != lastRow ? firstRow + (cursor.row - cursor.state.getFirstRow()) : firstRow;
                currentCol = firstCol != lastCol ? firstCol + (cursor.col - cursor.state.getFirstCol()) : firstCol;
            } else {
                currentRow = firstRow != lastRow ? firstRow + state.arrayRow : firstRow;
                currentCol = firstCol != lastCol ? firstCol + state.arrayColumn : firstCol;
            }
        } else if ((firstCol == lastCol) && currentRow >= firstRow && currentRow <= lastRow) {
            currentCol = firstCol;
        } else if ((firstRow == lastRow) && currentCol >= firstCol && currentCol <= lastCol) {
            currentRow = firstRow;
        } else if (firstRow == lastRow && firstCol == lastCol) {
            currentRow = firstRow;
            currentCol = firstCol;
        }

        // Load value from the Sheet:
        if (sheet != null && currentRow >= firstRow && currentRow <= lastRow && currentCol >= firstCol && currentCol <= lastCol) {
            sheet.loadCell(currentRow, currentCol, this);
        } else {
            setError((cursor != null && cursor.state.isActive())
                    ? 7
                    : 3);
        }
    }

    public final int getFirstCol() {
        return firstCol;
    }

    public final int getLastCol() {
        return lastCol;
    }

    public final int getColCount() {
        return lastCol - firstCol + 1;
    }

    /**
     * Returns null for positions outside this area, so arrays filled through it can contain null
     * entries.
     */
    MatrixCell cellAt(int row, int col) {
        return this.containsCell(row, col) ? sheet.getCell(row, col) : null;
    }

    MatrixCell cellAtRange(CellRange2 r, int row, int col) {
        return r.contains(row, col) ? sheet.getCell(row, col) : null;
    }

    /**
     * Writes only for a single cell or an area, and always to the top-left cell. Other types and a
     * null sheet are ignored silently.
     */
    public void writeNumber(double value)
            throws XlsException {
        if (isReferenceType() && sheet != null) {
            sheet.setNumber(getFirstRow(), getFirstCol(), value);
        }
    }

    /**
     * Returns the cell at position delta along one dimension, or null when there is none. Numbers
     * and text answer only at delta 0 with themselves, and a single cell does so only if its row
     * and column are visible when ignoreHidden is set.
     */
    public MatrixCell getCellAtOffset(int delta, boolean ignoreHidden, boolean ishv) {
        MatrixCell result = null;
        switch (type) {
            case 1:
            case 2:
                if (delta == 0) result = this;
                break;
            // Type 4 yields, at delta 0 only, a new cell holding 1.
            case 4:
                if (delta == 0) {
                    result = new MatrixCell();
                    result.setInt(1);
                }
                break;
            case 5:
                if (sheet != null && delta == 0 && (!ignoreHidden || ignoreHidden
                        && !sheet.getRowInfo(firstRow).isHidden() && !sheet.getColInfo(firstCol).isHidden())) {
                    result = sheet.getCell(firstRow, firstCol);
                }
                break;
            case 6: {
                if (sheet == null) break;
                int row = firstRow, col = firstCol, i = delta;
                // A wider-than-tall area steps across columns on its last row, and any other area,
                // or any area when ishv is set, steps down rows on its last column. With
                // ignoreHidden, a hidden line found in the other dimension makes the result null,
                // and hidden lines in the stepping dimension push the step further.
                if (!ishv && getRowCount() < getColCount()) {
                    int a = ignoreHidden ? countHiddenBefore(true, i) : 0;
                    if (a > 0) break;
                    a = ignoreHidden ? countHiddenBefore(false, i) : 0;
                    col += a + i;
                    row = lastRow;
                }
                else {
                    int a = ignoreHidden ? countHiddenBefore(false, i) : 0;
                    if (a > 0) break;
                    a = ignoreHidden ? countHiddenBefore(true, i) : 0;
                    row += a + i;
                    col = lastCol;
                }
                result = cellAt(row, col);
                break;
            }
            // Walks the rectangles in order, each contributing the larger of its visible height
            // and width. delta becomes an offset inside the rectangle where the running total
            // first exceeds it. For example, sizes 3 and 4 with delta 5 give offset 5-3=2 in the
            // second.
            case 7: {
                if (sheet == null) break;
                int rows = multiRange.size();
                int i = 0, n = 0;
                while (i < rows) {
                    CellRange2 cr = multiRange.get(i);
                    int rowCount = cr.getRowCount();
                    int colCount = cr.getColCount();
                    int a = DoubleCodec.max(sizeWithoutHidden(true, ignoreHidden, cr.getFirstRow(), cr.getLastRow()),
                            sizeWithoutHidden(false, ignoreHidden, cr.getFirstCol(), cr.getLastCol()));
                    n += a;
                    if (delta < n) {
                        int offset = delta - (n - a);
                        int row = cr.getFirstRow(), col = cr.getFirstCol();
                        if (ishv || rowCount >= colCount) {
                            row += offset + (ignoreHidden ? countHiddenRows(true, offset, cr.getFirstRow(), cr.getLastRow()) : 0);
                        }
                        else {
                            col += offset + (ignoreHidden ? countHiddenRows(false, offset, cr.getFirstCol(), cr.getLastCol()) : 0);
                        }
                        return cellAtRange(cr, row, col);
                    }
                    i++;
                }
                break;
            }
            // Steps down rows from element (0,0) when ishv is set or the matrix has at least as
            // many rows as columns, otherwise across columns. A delta outside the matrix gives
            // null.
            case 9:
            case 10: {
                int row = 0, col = 0;
                Matrix m = getActiveValues();
                int c = m.getRowCount();
                int r = m.getColumnCount();
                if (ishv || c >= r) row += delta;
                else col += delta;
                if (row >= 0 && row < c && col >= 0 && col < r) {
                    result = m.get(row, col);
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Counts hidden rows (ishv) or columns from first, walking RowNode blocks, until offset
     * visible lines are passed or last is reached. Example: columns 0..4 with only column 1 hidden
     * and offset 2 visit blocks 0, 1 and 2..4, returning 1, so the target is column 3.
     */
    private int countHiddenRows(boolean ishv, int offset, int first, int last) {
        int pendingHiddenRows = 0;
        RowNode ri = ishv ? sheet.getRowInfo(first) : sheet.getColInfo(first);
        int i = first;
        // The limit grows with every hidden block found.
        while (i <= first + pendingHiddenRows + offset && i <= last) {
            boolean isHidden = ri.isHidden();
            if (isHidden) {
                // A hidden block is counted only from i up to last, so a block that runs past the
                // rectangle adds just its part inside.
                pendingHiddenRows += Math.min(ri.getLast(), last) + 1 - i;
            }
            i = ri.getLast() + 1;
            ri = ri.next();
        }
        return pendingHiddenRows;
    }

    private int countHiddenBefore(boolean ishv, int offset) {
        return countHiddenRows(ishv, offset,
                ishv ? firstRow : firstCol,
                ishv ? lastRow : lastCol);
    }

    /**
     * Length of first..last minus its hidden lines. Offset size-1 lets countHiddenRows scan the
     * whole span, so 5 rows with 2 hidden give 3.
     */
    private int sizeWithoutHidden(boolean ishv, boolean ignore, int first, int last) {
        int size = last - first + 1;
        if (ignore) {
            return size - countHiddenRows(ishv, size - 1, first, last);
        }
        return size;
    }

    private int sizeOf(boolean ishv, boolean ignore) {
        return sizeWithoutHidden(ishv, ignore,
                ishv ? firstRow : firstCol,
                ishv ? lastRow : lastCol);
    }

    /**
     * Numbers, text, type 4 and single cells count as 1. Areas count their height when hv is set,
     * otherwise their longer side, multi ranges sum this per rectangle, and arrays do the same
     * with matrix dimensions. For example, a 3x7 area with hv false gives 7. Booleans, errors and
     * other types give 0.
     */
    public int countCells(boolean checkVisibility, boolean hv) {
        int result = 0;
        switch (type) {
            case 1:
            case 2:
            case 4:
            case 5:
                result = 1;
                break;
            case 6: {
                if (sheet == null) break;
                result = hv ? sizeOf(true, checkVisibility) : DoubleCodec.max(sizeOf(true, checkVisibility), sizeOf(false, checkVisibility));
                break;
            }
            case 7: {
                if (sheet == null) break;
                int rows = multiRange.size();
                for (int i = 0; i < rows; i++) {
                    CellRange2 cr = multiRange.get(i);
                    result += hv ? sizeWithoutHidden(true, checkVisibility, cr.getFirstRow(), cr.getLastRow())
                            : DoubleCodec.max(sizeWithoutHidden(true, checkVisibility, cr.getFirstRow(), cr.getLastRow()),
                            sizeWithoutHidden(false, checkVisibility, cr.getFirstCol(), cr.getLastCol()));
                }
                break;
            }
            case 9:
            case 10: {
                Matrix m = getActiveValues();
                result = hv ? m.getRowCount() : DoubleCodec.max(m.getRowCount(), m.getColumnCount());
                break;
            }
            default: {
                break;
            }
        }
        return result;
    }

    public void fillArray(NestedArray result, int count, boolean ishv, boolean ignoreHidden) {
        switch (type) {

            case 6: {
                if (sheet == null) break;
                int rows = getRowCount(), cols = getColCount();
                // With ishv, there is one nested array per row, starting from lastRow (i=0 reads
                // lastRow) and moving upward, each holding count cells from firstCol. Otherwise
                // there is one per column from lastCol leftward, each holding count cells from
                // firstRow. Positions outside the area become null.
                if (ishv) {
                    setArrayOfArrays(result, MatrixCell.class, rows);
                    for (int i = 0; i < rows; i++) {
                        NestedArray r = (NestedArray) result.get(i);
                        r.setSize(count, true);
                        for (int j = 0; j < count; j++) {
                            MatrixCell cell = cellAt(lastRow - i + (ignoreHidden ? countHiddenBefore(true, lastRow - firstRow + i) : 0),
                                    firstCol + j + (ignoreHidden ? countHiddenBefore(false, j) : 0));
                            r.set(j, cell);
                        }
                    }
                }
                else {
                    setArrayOfArrays(result, MatrixCell.class, cols);
                    for (int i = 0; i < cols; i++) {
                        NestedArray r = (NestedArray) result.get(i);
                        r.setSize(count, true);
                        for (int j = 0; j < count; j++) {
                            MatrixCell cell = cellAt(firstRow + j + (ignoreHidden ? countHiddenBefore(true, j) : 0),
                                    lastCol - i + (ignoreHidden ? countHiddenBefore(false, lastCol - firstCol + i) : 0));
                            r.set(j, cell);
                        }
                    }
                }
                break;
            }
            case 7: {
                if (sheet == null) break;
                int rows = multiRange.size();
                // The first dimension is sized by the tallest (ishv) or widest rectangle, and
                // every slot is set to null first, so positions that no rectangle fills stay null.
                int maxRows = 0, maxCols = 0;
                for (int i = 0; i < rows; i++) {
                    CellRange2 r = multiRange.get(i);
                    int rowCount = r.getRowCount();
                    int colCount = r.getColCount();
                    maxRows = DoubleCodec.max(maxRows, rowCount);
                    maxCols = DoubleCodec.max(maxCols, colCount);
                }
                int firstDimension = ishv ? maxRows : maxCols;
                setArrayOfArrays(result, MatrixCell.class, firstDimension);
                for (int i = 0; i < firstDimension; i++) {
                    NestedArray r = (NestedArray) result.get(i);
                    r.setSize(count, true);
                    for (int j = 0; j < count; j++) {
                        r.set(j, null);
                    }
                }
                // n counts the positions already used. Each rectangle writes its columns (ishv) or
                // rows starting at n, and writes stop at count. n then advances by that
                // rectangle's width or height, less any hidden lines when ignoreHidden is set.
                int i = 0, n = 0;
                while (i < rows && n < count) {
                    CellRange2 cr = multiRange.get(i++);
                    int rowCount = cr.getRowCount();
                    int colCount = cr.getColCount();
                    for (int j = 0; j < firstDimension; j++) {
                        NestedArray r = (NestedArray) result.get(j);
                        if (ishv) {
                            for (int k = 0; k < colCount; k++) {
                                if (n + k < count) {
                                    r.set(n + k, cellAtRange(cr, cr.getLastRow() - j + (ignoreHidden ? countHiddenRows(true, cr.getLastRow() - cr.getFirstRow() + j, cr.getFirstRow(), cr.getLastRow()) : 0), cr.getFirstCol() + k + (ignoreHidden ? countHiddenRows(false, k, cr.getFirstCol(), cr.getLastCol()) : 0)));
                                }
                            }
                        }
                        else {
                            for (int k = 0; k < rowCount; k++) {
                                if (n + k < count) {
                                    r.set(n + k, cellAtRange(cr, cr.getFirstRow() + k + (ignoreHidden ? countHiddenRows(true, k, cr.getFirstRow(), cr.getLastRow()) : 0), cr.getLastCol() - j + (ignoreHidden ? countHiddenRows(false, cr.getLastCol() - cr.getFirstCol() + j, cr.getFirstCol(), cr.getLastCol()) : 0)));
                                }
                            }
                        }
                    }
                    n += ignoreHidden ? (ishv ? sizeWithoutHidden(false, ignoreHidden, cr.getFirstCol(), cr.getLastCol()) : sizeWithoutHidden(true, ignoreHidden, cr.getFirstRow(), cr.getLastRow())) : (ishv ? sizeWithoutHidden(false, ignoreHidden, cr.getFirstCol(), cr.getLastCol()) : sizeWithoutHidden(true, ignoreHidden, cr.getFirstRow(), cr.getLastRow()));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Makes result a list of count nested arrays of the given member class, reusing the arrays it
     * already holds.
     */
    private static void setArrayOfArrays(NestedArray result, Class memberClass, int count) {
        result.setSize(count, true);
        for (int i = 0; i < count; i++) {
            if (!(result.get(i) instanceof NestedArray)) {
                result.set(i, new NestedArray(memberClass));
            }
        }
    }

    /**
     * Drops the array an earlier evaluation left in this slot, so that values collected into it
     * start from nothing; an array operand keeps its values.
     */
    void resetValue() {
        if (!isArrayType()) {
            defaultValues = null;
        }
    }

    /** Takes the value written in the parser's text, such as an error name; false if none. */
    boolean parseFrom(StringParser parser) {
        return parseValue(parser.toString());
    }

    public final CellRange getParent() {
        return next;
    }

    /**
     * Copies this operand's bounds into range, with a single cell as a one-cell rectangle. For any
     * other type it returns false and leaves range unchanged.
     */
    public boolean fillRangeBounds(CellRange2 range) {
        if (this.isSingleCell()) {
            range.setBounds(this.firstRow, this.firstCol, this.firstRow, this.firstCol);
        }
        else if (this.isArea()) {
            range.setBounds(this.firstRow, this.firstCol, this.lastRow, this.lastCol);
        }
        else {
            return false;
        }
        return true;
    }

    /**
     * Builds a reference object for cells, areas and sheet ranges. It returns null for other
     * types, or when the sheet (or, for sheet ranges, the workbook) is missing.
     */
    public CellRangeRef toCellRange() {
        CellRangeRef cellRange = null;
        if (isSingleCell()) {
            if (this.sheet != null) {
                int rowFirst = this.firstRow;
                int colFirst = this.firstCol;
                int rowLast = rowFirst;
                int colLast = colFirst;
                cellRange = new CellRangeRef(rowFirst, colFirst, rowLast, colLast, this.sheet);
            }
        }
        else if (isArea()) {
            if (this.sheet != null) {
                int rowFirst = this.firstRow;
                int colFirst = this.firstCol;
                int rowLast = this.lastRow;
                int colLast = this.lastCol;
                cellRange = new CellRangeRef(rowFirst, colFirst, rowLast, colLast, this.sheet);
            }
        }
        else if (isSheetRange()) {
            if (this.table != null) {
                int rowFirst = this.firstRow;
                int colFirst = this.firstCol;
                int rowLast = this.lastRow;
                int colLast = this.lastCol;
                // The sheet indices are resolved through the workbook, so the result spans
                // firstSheet to lastSheet with the same rectangle on each.
                cellRange = new CellRangeRef(rowFirst, colFirst, rowLast, colLast, this.table.getSheet(this.firstSheet),
                    this.table.getSheet(this.lastSheet));
            }
        }
        return cellRange;
    }

    public MultiRange getMultiRange() {
        return multiRange;
    }

    /**
     * Adds this reference to the given multi range.
     *
     * @return false if this value is not a cell, area or multi range.
     */
    public boolean fillMultiRange(MultiRange range) {
        // A cell or area adds one rectangle on its own sheet, and a multi range copies its whole
        // list. Any other type returns false and leaves range unchanged.
        boolean filled = true;
        if (isSingleCell()) {
            range.addRange(sheet, firstRow, firstCol, firstRow, firstCol);
        }
        else if (isArea()) {
            range.addRange(sheet, firstRow, firstCol, lastRow, lastCol);
        }
        else if (isMultiRange()) {
            range.copyFrom(multiRange);
        }
        else {
            filled = false;
        }
        return filled;
    }

    public final int getFirstRow() {
        return firstRow;
    }

    public final int getLastRow() {
        return lastRow;
    }

    public final int getRowCount() {
        return lastRow - firstRow + 1;
    }

    public final SheetData getSheet() {
        return sheet;
    }

    public final void writeTo(TextBuffer tb) {
        super.formatText(tb, owner);
    }

    /**
     * Formats through writeTo and uses only the first tb.count characters of the buffer's array.
     */
    public String toText() {
        TextBuffer tb = new TextBuffer();
        writeTo(tb);
        return new String(tb.chars, 0, tb.count);
    }

    /**
     * Only type 9 reads pendingValues. Every other type, including non-arrays, returns
     * defaultValues, which can be null.
     */
    public final Matrix getActiveValues() {
        return type != 9 ? defaultValues : pendingValues;
    }

    public final boolean isArrayType() {
        return this.type >= 9 && this.type <= 10;
    }

    /**
     * Reports whether the line at delta is shown, returning true when no rule applies, including a
     * single cell when delta is not 0. An area's answer depends only on its first column when it
     * is at least as tall as wide, otherwise on its first row, whatever delta is.
     */
    public boolean isVisibleAt(int delta) {
        switch (type) {
            case 1:
            case 2: {
                return true;
            }
            case 5: {
                if (sheet != null && delta == 0) {
                    if (sheet.getRowInfo(firstRow).isHidden()) {
                        return false;
                    }
                    if (sheet.getColInfo(firstCol).isHidden()) {
                        return false;
                    }
                }
                break;
            }
            case 6: {
                if (sheet == null) {
                    break;
                }
                if (getRowCount() >= getColCount()) {
                    RowNode ri = sheet.getColInfo(firstCol);
                    return !ri.isHidden();
                }
                else {
                    RowNode ri = sheet.getRowInfo(firstRow);
                    return !ri.isHidden();
                }
            }
            case 7: {
                if (sheet == null) {
                    break;
                }
                // Finds the rectangle containing delta, sized by its longer side, then checks that
                // rectangle's first column (tall) or first row (wide).
                int rows = multiRange.size();
                int i = 0, n = 0;
                while (i < rows) {
                    CellRange2 cr = multiRange.get(i);
                    int rowCount = cr.getRowCount();
                    int colCount = cr.getColCount();
                    int v = DoubleCodec.max(rowCount, colCount);
                    n += v;
                    if (delta < n) {
                        int offset = delta - (n - v);
                        if (rowCount >= colCount) {
                            RowNode ri = sheet.getColInfo(cr.getFirstCol());
                            return !ri.isHidden();
                        }
                        else {
                            RowNode ri = sheet.getRowInfo(cr.getFirstRow());
                            return !ri.isHidden();
                        }
                    }
                    i++;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * True only when the value spans more than one row and more than one column. With
     * checkVisibility, an area also needs at least one visible row and one visible column. Scalars
     * and single cells are never multi-cell.
     */
    public boolean isMultiCell(boolean checkVisibility) {
        switch (type) {
            case 6: {
                if (checkVisibility) {
                    int c = sizeOf(true, checkVisibility);
                    int r = sizeOf(false, checkVisibility);
                    return getRowCount() > 1 && getColCount() > 1 && c != 0 && r != 0;
                }
                return getRowCount() > 1 && getColCount() > 1;
            }
            case 7: {
                int rows = multiRange.size();
                // Only the first range is examined.
                for (int i = 0; i < rows; i++) {
                    if (checkVisibility) {
                        CellRange2 cr = multiRange.get(i);
                        int rowCount = sizeWithoutHidden(true, checkVisibility, cr.getFirstRow(), cr.getLastRow());
                        int colCount = sizeWithoutHidden(false, checkVisibility, cr.getFirstCol(), cr.getLastCol());
                        return cr.isTwoDimensional() && rowCount != 0 && colCount != 0;
                    }
                    else return multiRange.get(i).isTwoDimensional();
                }
                return false;
            }
            case 9:
            case 10: {
                final Matrix arr = getActiveValues();
                return arr.isTwoDimensional();
            }
            default:
                return false;
        }
    }

    public final boolean isPending() {
        return type == 9;
    }

    public final boolean isArrayResult() {
        return type == 10;
    }

    public final boolean isSingleCell() {
        return type == 5;
    }

    public final boolean isDataSource() {
        return type == 11;
    }

    public boolean containsCell(int row, int col) {
        return (row >= firstRow && row <= lastRow) && (col >= firstCol && col <= lastCol);
    }

    public final boolean isArea() {
        return type == 6;
    }

    public final boolean isAreaAlt() {
        return type == 6;
    }

    public final boolean isSheetRange() {
        return type == 8;
    }

    public final boolean isReferenceType() {
        return isSingleCell() || isArea();
    }

    public final boolean isMultiRange() {
        return type == 7;
    }

    /**
     * A boolean skips conversion. Otherwise evaluateBool runs with a null interpreter, converting
     * this operand in place to 0 or 1, and isTrue decides the result.
     */
    public final boolean isSettled() {
        return (isBoolean() || evaluateBool((FormulaInterpreter) null)) && isTrue();
    }

    /**
     * Initializes this array before use and makes this value an array result.
     * Does not copy any data.
     *
     * @return the array.
     */
    public Matrix getOrCreateValues() {
        // Sets type 10 even when the matrix already exists, so callers that only need storage save
        // and restore the type around it.
        if (defaultValues == null) {
            defaultValues = new Matrix();
        }
        type = 10;
        return defaultValues;
    }

    /**
     * Initializes this array before use. Does not copy any data.
     *
     * @return the array.
     */
    public Matrix getOrCreateDefaults() {
        if (defaultValues == null) {
            defaultValues = new Matrix();
        }
        return defaultValues;
    }

    /**
     * Goes through getOrCreateValues, so this operand becomes type 10 before the resize.
     */
    public Matrix resizeArray(int r, int c) {
        Matrix arr = getOrCreateValues();
        arr.resize(r, c);
        return arr;
    }

    /**
     * Negates the numeric value.
     */
    public final void negate() {
        number = -number;
    }

    /**
     * Makes this value a single cell reference.
     *
     * @param table    The source Sheet.
     * @param firstRow The row of the cell.
     * @param firstCol The column of the cell.
     */
    public void setCellRef(final SheetData table, final int firstRow, final int firstCol) {
        this.sheet = table;
        this.firstRow = firstRow;
        this.firstCol = firstCol;
        type = 5;
    }

    /**
     * Makes this value an area reference; the bounds are ordered.
     *
     * @param table    The source Sheet.
     * @param firstRow The first row of the area.
     * @param firstCol The first column of the area.
     * @param lastRow  The last row of the area.
     * @param lastCol  The last column of the area.
     */
    public void setRangeRef(final SheetData table, final int firstRow, final int firstCol, final int lastRow, final int lastCol) {
        // The bounds are swapped per dimension when reversed, so rows 5 and 2 are stored as 2..5.
        // Every area made here satisfies firstRow <= lastRow and firstCol <= lastCol.
        this.sheet = table;

        if (firstRow <= lastRow) {
            this.firstRow = firstRow;
            this.lastRow = lastRow;
        }
        else {
            this.firstRow = lastRow;
            this.lastRow = firstRow;
        }

        if (firstCol <= lastCol) {
            this.firstCol = firstCol;
            this.lastCol = lastCol;
        }
        else {
            this.firstCol = lastCol;
            this.lastCol = firstCol;
        }

        type = 6;
    }

    public void setRangeFromDt(SheetData lastSheet,
                               CellRange2 rr) {
        // Copies the rectangle of rr onto the given sheet through setRangeRef, which orders the
        // bounds.
        setRangeRef(lastSheet, rr.getFirstRow(), rr.getFirstCol(), rr.getLastRow(), rr.getLastCol());
    }

    /**
     * Makes this value a reference spanning several sheets; the bounds are ordered.
     *
     * @param table           The workbook.
     * @param firstSheetIndex The first sheet of the range.
     * @param firstRow        The first row of the area.
     * @param firstCol        The first column of the area.
     * @param lastSheetIndex  The last sheet of the range.
     * @param lastRow         The last row of the area.
     * @param lastCol         The last column of the area.
     */
    public void setSheetRange(final BiffBook table, int firstSheetIndex, final int firstRow, final int firstCol, int lastSheetIndex, final int lastRow, final int lastCol) {
        // Leaves the sheet field as it was; later lookups resolve sheets from table by index.
        this.table = table;
        if (firstSheetIndex <= lastSheetIndex) {
            this.firstSheet = firstSheetIndex;
            this.lastSheet = lastSheetIndex;
        }
        else {
            this.firstSheet = lastSheetIndex;
            this.lastSheet = firstSheetIndex;
        }
        if (firstRow <= lastRow) {
            this.firstRow = firstRow;
            this.lastRow = lastRow;
        }
        else {
            this.firstRow = lastRow;
            this.lastRow = firstRow;
        }
        if (firstCol <= lastCol) {
            this.firstCol = firstCol;
            this.lastCol = lastCol;
        }
        else {
            this.firstCol = lastCol;
            this.lastCol = firstCol;
        }
        type = 8;
    }

    /**
     * Only the type and the function change; the sheet, bounds and matrices keep their previous
     * values.
     */
    public final void setDataSource(BaseFunction func) {
        type = 11;
        dataSource = func;
    }
}
