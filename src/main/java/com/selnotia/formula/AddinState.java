package com.selnotia.formula;

import com.selnotia.util.MatrixCell;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.Evaluation;
import com.selnotia.biff.SheetData;
import com.selnotia.biff.SheetEvent;
import com.selnotia.biff.WorkbookEngine;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.IndexEntry;

/**
 * A compiled formula: the chain of its tokens, from firstToken on, and what is known about it. An
 * array formula also holds the range it fills, with anchor at its first cell.
 *
 * Flag bits: 0x0001 volatile, calculated on every recalculation; 0x2000 references that only the
 * full evaluation finds (INDIRECT, OFFSET, names, functions by name); 0x4000 array formula.
 */
public class AddinState extends IndexEntry implements Formula {
    public static final int VOLATILE = 0x0001;
    public static final int DYNAMIC = 0x2000;
    public static final int ARRAY = 0x4000;

    public FormulaToken firstToken;
    public int flags;
    /** The first cell of an array formula, null for a cell formula. */
    public CoordRef anchor;
    private int lastRow;
    private int lastCol;
    private boolean used;
    private boolean hit;
    /** What describe() adds: the token ids and their operands. */
    private int[] description = new int[16];
    private int descriptionLength;

    public AddinState() {
    }

    public AddinState(FormulaToken firstToken, int flags) {
        this.firstToken = firstToken;
        this.flags = flags;
    }

    public final boolean isVolatile() {
        return (flags & VOLATILE) != 0;
    }

    public final boolean isArrayFormula() {
        return anchor != null;
    }

    /** True for a formula shared by a range of cells, that is an array formula. */
    public final boolean isActive() {
        return anchor != null;
    }

    /** The range of cells that share the formula (a shared formula of a file), or null. */
    private com.selnotia.biff.CellRange2 sharedRange;

    public void setSharedRange(com.selnotia.sheet.FormulaEvaluator evaluator, int firstRow, int firstCol, int lastRow, int lastCol) {
        sharedRange = new com.selnotia.biff.CellRange2(firstRow, firstCol, lastRow, lastCol);
    }

    /** The range of cells that share the formula, or null when it is one cell's own. */
    public com.selnotia.biff.CellRange2 getSharedRange() {
        return sharedRange;
    }

    /** The array formula of a range: the range and its anchor. */
    public void setBounds(TokenVisitor book, int firstRow, int firstCol, int lastRow, int lastCol) {
        anchor = new CoordRef();
        anchor.firstRow = firstRow;
        anchor.firstCol = (short) firstCol;
        anchor.lastRow = lastRow;
        anchor.lastCol = (short) lastCol;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
        flags |= ARRAY;
    }

    public final int getFirstRow() {
        return anchor != null ? anchor.firstRow : 0;
    }

    public final int getFirstCol() {
        return anchor != null ? anchor.firstCol : 0;
    }

    public final int getLastRow() {
        return anchor != null ? lastRow : 0;
    }

    public final int getLastCol() {
        return anchor != null ? lastCol : 0;
    }

    /**
     * An array formula that reads an array operand at the given offset: an offset beyond the array
     * is recorded, so the cells of the range outside the array show error 7.
     */
    void prepare(FormulaInterpreter interpreter, com.selnotia.util.Matrix values, FormulaCell cell, int rowOffset, int colOffset) {
        if (rowOffset >= values.getRowCount() && values.getRowCount() > 1 || colOffset >= values.getColumnCount() && values.getColumnCount() > 1) {
            hit = true;
        }
    }

    /** Adds one number to the description of the formula. */
    public final void add(int value) {
        if (descriptionLength == description.length) {
            description = java.util.Arrays.copyOf(description, descriptionLength * 2);
        }
        description[descriptionLength++] = value;
    }

    /** The description of the formula, as its tokens give it; equal formulas describe alike. */
    public int[] describe() {
        descriptionLength = 0;
        for (FormulaToken t = firstToken; t != null; t = t.next) {
            t.describe(this);
        }
        return java.util.Arrays.copyOf(description, descriptionLength);
    }

    /** A copy for a cell copied with the context; tokens are copied, jumps repointed. */
    public AddinState copyWith(CopyContext context) {
        AddinState copy = new AddinState();
        copy.flags = flags;
        copy.lastRow = lastRow;
        copy.lastCol = lastCol;
        if (anchor != null) {
            copy.anchor = (CoordRef) anchor.copy(context);
        }
        FormulaToken last = null;
        java.util.IdentityHashMap<FormulaToken, FormulaToken> map = new java.util.IdentityHashMap<>();
        for (FormulaToken t = firstToken; t != null; t = t.next) {
            FormulaToken c = t.copy(context);
            map.put(t, c);
            if (last == null) {
                copy.firstToken = c;
            } else {
                last.next = c;
            }
            last = c;
        }
        for (java.util.Map.Entry<FormulaToken, FormulaToken> e : map.entrySet()) {
            for (java.util.Map.Entry<FormulaToken, FormulaToken> target : map.entrySet()) {
                e.getValue().replaceToken(target.getKey(), target.getValue());
            }
        }
        return copy;
    }

    // Evaluation

    @Override
    public Evaluation withState(CopyContext context) {
        return copyWith(context);
    }

    /** True when the formula needs no calculation: it holds no references and no functions. */
    @Override
    public boolean isCalculated() {
        for (FormulaToken t = firstToken; t != null; t = t.next) {
            if (!(t instanceof ConstantToken) && !(t instanceof OperatorToken) && !(t instanceof ArrayConstant)) {
                return false;
            }
        }
        return true;
    }

    /** True when the formula is a single text constant. */
    public boolean isText() {
        return firstToken instanceof ConstantToken && firstToken.next == null
                && ((ConstantToken) firstToken).value.type == MatrixCell.TEXT;
    }

    /** True for the array formula of a range of cells. */
    @Override
    public boolean isError() {
        return anchor != null;
    }

    /** Calculates the cells that hold this formula in the given area of the engine's book. */
    @Override
    public void evaluate(WorkbookEngine engine, int firstRow, int firstCol, int lastRow, int lastCol) {
        engine.recalculate();
    }

    @Override
    public int getRow() {
        return getFirstRow();
    }

    @Override
    public int getEndRow() {
        return anchor != null ? lastRow : 0;
    }

    @Override
    public int getColumn() {
        return getFirstCol();
    }

    @Override
    public int getEndColumn() {
        return anchor != null ? lastCol : 0;
    }

    @Override
    public void setUsed() {
        used = true;
        setUsedIndexFlag();
        // the names it calls are used, whether they have a formula yet or not
        for (FormulaToken t = firstToken; t != null; t = t.next)
            if (t instanceof NameToken && ((NameToken) t).name instanceof com.selnotia.sheet.DefinedName)
                ((com.selnotia.sheet.DefinedName) ((NameToken) t).name).setUsedIndexFlag();
    }

    public final boolean isUsed() {
        return used;
    }

    /**
     * The array formula of a range: true when its range is the given range. Any other formula:
     * true when it is one reference to cells (a cell or an area, of its sheet or another), whose
     * cells range then takes (as a control's link or a series' values are read).
     */
    @Override
    public boolean matches(CellRange2 range) {
        if (anchor != null)
            return range.getFirstRow() == anchor.firstRow && range.getFirstCol() == anchor.firstCol
                    && range.getLastRow() == lastRow && range.getLastCol() == lastCol;
        FormulaToken t = firstToken;
        if (t == null || t.next != null)
            return false;
        if (t instanceof AreaRef)
            range.setBounds(((AreaRef) t).getFirstRow(), ((AreaRef) t).getFirstCol(), ((AreaRef) t).getLastRow(),
                    ((AreaRef) t).getLastCol());
        else if (t instanceof Area3DRef)
            range.setBounds(((Area3DRef) t).getFirstRow(), ((Area3DRef) t).getFirstCol(), ((Area3DRef) t).getLastRow(),
                    ((Area3DRef) t).getLastCol());
        else if (t instanceof CellRef)
            range.setBounds(((CellRef) t).getFirstRow(), ((CellRef) t).getFirstCol(), ((CellRef) t).getFirstRow(),
                    ((CellRef) t).getFirstCol());
        else if (t instanceof Cell3DRef)
            range.setBounds(((Cell3DRef) t).getFirstRow(), ((Cell3DRef) t).getFirstCol(), ((Cell3DRef) t).getFirstRow(),
                    ((Cell3DRef) t).getFirstCol());
        else
            return false;
        return true;
    }

    /** A formula raises no sheet event of its own. */
    @Override
    public SheetEvent getEvent() {
        return null;
    }

    /** A formula belongs to no single sheet; its cells do. */
    @Override
    public SheetData getCell() {
        return null;
    }

    /** True when an array formula met an array smaller than its range. */
    @Override
    public boolean isHit() {
        return hit;
    }

    /** True when the formula was compiled without error. */
    public boolean isValid() {
        return firstToken != null;
    }

    // CellAnchor

    /**
     * The cells of a formula that is a reference alone (A1, A1:B2, Sheet1!A1:B2), as read at the
     * cell it was compiled for; false, the span untouched, for any other formula.
     */
    @Override
    public boolean fillSpan(com.selnotia.sheet.CellSpan span) {
        FormulaToken t = firstToken;
        if (t == null || t.next != null || !t.isReference())
            return false;
        span.set(t.getFirstRow(), t.getFirstCol(), t.getLastRow(), t.getLastCol());
        return true;
    }

    /** The sheet a reference to another sheet names; null when the formula names none. */
    @Override
    public com.selnotia.sheet.SheetImpl getSheet() {
        if (!(firstToken instanceof RefToken))
            return null;
        RangeRef ref = ((RefToken) firstToken).rangeRef;
        if (ref == null || ref.sheet == null || ref.sheet.book == null)
            return null;
        SheetData sheet = ref.sheet.book.getSheet(ref.startIndex);
        return sheet instanceof com.selnotia.sheet.SheetImpl ? (com.selnotia.sheet.SheetImpl) sheet : null;
    }

    @Override
    public boolean isArray() {
        return isArrayFormula();
    }

    /** True when the formula calls HYPERLINK (function 359). */
    @Override
    public boolean isHyperlink() {
        for (FormulaToken t = firstToken; t != null; t = t.next) {
            BaseFunction f = t instanceof FuncToken ? ((FuncToken) t).function
                    : t instanceof VarArgFunction ? ((VarArgFunction) t).function
                    : t instanceof FixedArgFunction ? ((FixedArgFunction) t).function : null;
            if (f != null && f.getFuncNum() == 359) {
                return true;
            }
        }
        return false;
    }

    @Override
    public com.selnotia.sheet.CellAnchor copy(com.selnotia.sheet.CloneSource context) {
        return copyWith(context);
    }

    // IndexEntry

    @Override
    public Copyable2 newInstance(CopyInfo copyInfo) {
        return new AddinState();
    }

    @Override
    public void copy(Constraint source, CopyInfo copyInfo) {
        AddinState src = (AddinState) source;
        AddinState copy = src.copyWith(copyInfo instanceof CopyContext ? (CopyContext) copyInfo : null);
        firstToken = copy.firstToken;
        flags = copy.flags;
        anchor = copy.anchor;
        lastRow = copy.lastRow;
        lastCol = copy.lastCol;
    }

    /** Formulas compare equal when they describe alike. */
    @Override
    public int compare(Constraint other) {
        return java.util.Arrays.equals(describe(), ((AddinState) other).describe()) ? 0 : 1;
    }
}
