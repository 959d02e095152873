/*
 * Holds one spreadsheet criterion and tests cells against it. load parses a constant (a number,
 * logical, error, or text with an optional leading comparison operator) into the CriteriaValue
 * matcher. Text that is not read as a value is also compiled into a slot of the shared RangeCopier
 * cache. bindValue instead stores a formula criterion. matches then reads the cell at the given
 * row in column argIndex and applies the operator held in state. clear empties the criterion, and
 * commit makes every test fail until the next load or bindValue.
 */
package com.selnotia.formula;

import com.selnotia.biff.CellRecord;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.SheetData;
import com.selnotia.rangeops.RangeCopier;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.BoundRange;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Defaults;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.StringParser;

class CriteriaEvaluator extends AbstractArray {
    private final RangeCopier cacheStore;
    private final CacheOwner position;
    /**
     * Holds -1 after clear, and 0 to 5 for the index of the operator in OPERATOR_CODES (4, '=', is
     * also used when no operator is written). It holds 6 for a formula criterion and 7 after
     * commit, where matches always returns false.
     */
    private short state;
    private short argIndex;
    private CriteriaValue matcher;
    private StringParser buffer;
    private boolean matched;
    private boolean cacheable;
    private boolean strictMode;
    /**
     * Slot in the RangeCopier cache that holds the compiled text; it is -1 from construction, and
     * it is set to -1 while a formula result is being compared.
     */
    private int cacheIndex;
    private AddinState cachedValue;
    /**
     * savedValue, savedState and savedIndex keep the formula criterion while matches compares its
     * number or text result; the finally block in matches puts them back.
     */
    private AddinState savedValue;
    private short savedState;
    private int savedIndex;
    /**
     * The two-character operators come first so that "<=5" is not read as '<' followed by "=5";
     * the index of the first prefix found becomes state.
     */
    private static final short[][] OPERATOR_CODES = {{'<', '='}, {'>', '='}, {'<', '>'}, {'<'}, {'='}, {'>'}};

    CriteriaEvaluator(RangeCopier cacheStore, CacheOwner position) {
        this.cacheStore = cacheStore;
        this.position = position;
        this.state = -1;
        matcher = new CriteriaValue(this);
        buffer = new StringParser(position);
        cachedValue = null;
        savedValue = null;
        savedState = 0;
        cacheIndex = -1;
    }

    @Override
    public com.selnotia.util.Copyable newInstance(com.selnotia.util.CopyInfo copyInfo) {
        // The new evaluator shares the cache store and position but starts cleared; the criterion
        // is not carried over.
        return new CriteriaEvaluator(cacheStore, position);
    }

    public void clear() {
        state = -1;
        this.matcher.clear();
        buffer.reset();
        cachedValue = null;
    }

    protected void load(SheetData sheet, MatrixCell value, short argIdx, boolean strict) {
        boolean foundOp = false;
        this.strictMode = strict;
        // state starts at 4 so that a value written with no operator prefix is tested for
        // equality.
        state = 4; // equal
        argIndex = argIdx;
        this.cachedValue = null;
        if (value == null) {
            this.matcher.clear();
        } else if (value.isNumber()) {
            this.matcher.setNumber(value.number);
        } else if (value.isBoolean()) {
            this.matcher.setBoolean(value.number != 0.0);
        } else if (value.isError()) {
            this.matcher.setError((short) value.number);
        } else { // process text
            buffer.setText(value.text);
            for (short op = 0; op < 6; op++) {
                if (buffer.consumePrefix(OPERATOR_CODES[op])) {
                    state = op;
                    foundOp = true;
                    break;
                }
            }
            // The text is kept as a pattern when the sheet needs an explicit operator and none was
            // written, when strict loading leaves plain equality, or when parseValue cannot read a
            // value from the rest. Otherwise parseValue has already put the parsed value into the
            // matcher: for ">5", state becomes 5 and, if parseValue reads 5, no pattern is
            // compiled.
            if ((sheet.strictCriteria && !foundOp) || (state == 4 && strict) || !this.matcher.parseValue(sheet.workbook.getSettings(), buffer, null)) {
                RangeCopier copier = getCacheStore();
                int boundCount = copier.getBoundCount();
                int version = copier.getVersion();
                // The bound-range array grows to version + 1 when it has no slot at index version;
                // earlier entries are copied over, and the new slot gets a default range sized to
                // the position's maximum row and column.
                if (boundCount == 0 || boundCount <= version) {
                    BoundRange[] ranges = new BoundRange[version + 1];
                    if (boundCount > 0 && version >= 0) {
                        System.arraycopy(copier.getBoundRanges(), 0, ranges, 0, version);
                    }
                    ranges[version] = Defaults.createRange(null, (position.getMaxRow()), (position.getMaxColumn()));
                    copier.setBoundRanges(ranges);
                }
                // Each pattern takes the next slot: with version 3, this criterion uses slot 3 and
                // the store moves on to 4.
                cacheIndex = version;
                copier.setVersion(version + 1);
                char[] chars = new char[buffer.length()];
                if (buffer.length() > 0) {
                    System.arraycopy(buffer.chars, buffer.position, chars, 0, buffer.length());
                }
                // matches later uses a false result here to let a text '=' criterion loaded in
                // strict mode be compared with a cell of another type.
                matched = copier.getCache(cacheIndex).compile(chars, chars.length, true);
                // Only a pattern written with no operator is marked cacheable.
                cacheable = !foundOp;
                this.matcher.setText(buffer);
            }
        }
    }

    protected void load(SheetData sheet, MatrixCell value, short argIdx) {
        this.load(sheet, value, argIdx, false);
    }

    /**
     * matches evaluates the stored formula at each tested row and column.
     */
    protected void bindValue(Evaluation value, short argIdx) {
        state = 6; // function
        this.cachedValue = (AddinState) value;
        argIndex = argIdx;
        strictMode = false;
    }

    protected void commit() {
        state = 7;
    }

    protected short getState() {
        return state;
    }

    protected boolean isStrictMode() {
        return strictMode;
    }

    protected boolean isMatched() {
        return matched;
    }

    protected boolean isCacheable() {
        return cacheable;
    }

    protected int getCacheIndex() {
        return cacheIndex;
    }

    protected RangeCopier getCacheStore() {
        return cacheStore;
    }

    /**
     * Returns whether the cell at row and column argIndex meets the criterion; col is used only to
     * evaluate a formula criterion, and sheet.strictCriteria selects the type rule.
     */
    protected boolean matches(int row, int col, SheetData sheet) {
        int scratchRow = 0;
        int scratchCol = 0;
        int x = 0;
        CellRecord cell = null;
        boolean strict = sheet.strictCriteria;
        // This is cleared first so that the finally block restores only what this call saved.
        savedValue = null;
        try {
            // evaluate the function criterion
            if (this.state == 6) // function
            {
                CellRange cellResult;
                CalcRef calcContext = sheet.workbook.calcContext;
                if (calcContext.hasInterpreter) {
                    FormulaInterpreter fi = calcContext.interpreter;
                    try {
                        fi.evaluateFormula(this.cachedValue, sheet, row, col);
                    } catch (InterruptedException ie) {
                        // interruption is passed on and the unfinished result is not used
                        Thread.currentThread().interrupt();
                        return false;
                    }
                    cellResult = fi.popValue();
                    cellResult.resolveValue(fi);
                } else {
                    cellResult = sheet.book.getCalculator().evaluate(this.cachedValue, sheet, row, col, true);
                }
                // A logical result decides the test outright (TRUE matches, FALSE does not). A
                // number or text result becomes the value the cell is compared with, for equality,
                // since state stays 6. Any other result fails.
                switch (compareResult(strict, cellResult)) {
                    case 0:
                        return false;
                    case 1:
                        return true;
                    case -1:
                        matcher.setValue(cellResult);
                        this.savedValue = this.cachedValue;
                        this.savedState = this.state;
                        this.savedIndex = cacheIndex;
                        // cacheIndex stays -1 while the formula's value, not a compiled pattern,
                        // is in the matcher.
                        this.cacheIndex = -1;
                        break;
                }
            }

            if (this.state != 7) {
                // An operator with nothing after it, such as "<", matches no cell; "=" and "<>"
                // with empty text go on to be tested.
                if (matcher.isText() && matcher.text.length() == 0 && this.state != 4 && this.state != 2) {
                    return false;
                }
                // The tested cell is in column argIndex, not col. A missing or empty cell matches
                // only "<>" with non-empty text, as in "<>x", or "=" with empty text.
                cell = sheet.getCell(row, argIndex);

                // blank cell check
                if (!(cell == null || cell.isEmpty())) {
                    boolean isMatch;
                    // compare only if the type is matched
                    if (strict) {
                        // Strict criteria compare only like kinds. Cell types 1 and 3 accept
                        // matcher types 1 and 3, and types 2 and 4 need the same type. Any other
                        // cell type goes on to the comparison.
                        switch (cell.getType()) {
                            case 1:
                                if (matcher.getType() != 1 && matcher.getType() != 3) {
                                    return false;
                                }
                                break;
                            case 2:
                                if (matcher.getType() != 2) {
                                    return false;
                                }
                                break;
                            case 3:
                                if (matcher.getType() != 1 && matcher.getType() != 3) {
                                    return false;
                                }
                                break;
                            case 4:
                                if (matcher.getType() != 4) {
                                    return false;
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        isMatch = cell.getType() == matcher.getType();
                        // cell and criteria type mismatch
                        if (!isMatch) {
                            if (this.state == 2) // if '<>'
                            {
                                return true;
                            }
                            // A type mismatch still reaches the comparison only for a text '='
                            // criterion loaded in strict mode whose pattern did not compile.
                            if (!matcher.isText() || !strictMode || matched || this.state != 4) {
                                return false;
                            }
                        }
                    }

                    // The sign of result decides the match: "<=" (state 0) needs result >= 0 and
                    // "<" (state 3) needs result > 0, while ">" (state 5) falls to the default,
                    // result < 0. Formula values (state 6) need equality.
                    int result = matcher.compareCell(cell, position);
                    switch (this.state) {
                        case 0:
                            isMatch = result >= 0;
                            break;
                        case 1:
                            isMatch = result <= 0;
                            break;
                        case 2:
                            isMatch = result != 0;
                            break;
                        case 3:
                            isMatch = result > 0;
                            break;
                        case 4:
                        case 6:
                            isMatch = result == 0;
                            break;
                        default:
                            isMatch = result < 0;
                            break;
                    }
                    return isMatch;
                }

                // blank cell
                return this.state == 2 && matcher.isText() && matcher.text.length() > 0
                        || this.state == 4 && matcher.isText() && matcher.text.length() == 0;
            } else {
                return false;
            }
        } finally {
            // Puts the formula criterion back so the next cell evaluates the formula again, then
            // calls the restore hook.
            if (this.savedValue != null) {
                this.cachedValue = this.savedValue;
                this.state = this.savedState;
                this.savedValue = null;
                this.cacheIndex = this.savedIndex;
                this.restore();
            }
        }
    }

    /**
     * Returns 1 or 0 for a logical result, -1 when a number or text must be compared with the
     * cell, and 0 for anything else.
     */
    private int compareResult(boolean strict, CellRange cellResult) {
        if (cellResult.isBoolean()) {
            return cellResult.isTrue() ? 1 : 0;
        } else if (cellResult.isNumber() || cellResult.isText()) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Hook called after a formula criterion is put back; it does nothing here.
     */
    protected void restore() {
    }
}
