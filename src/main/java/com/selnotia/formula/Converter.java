package com.selnotia.formula;

import com.selnotia.biff.Evaluation;
import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

import java.util.ArrayList;

/**
 * Builds the token chain of a formula from the tokens of the formula text (FormulaParser) or of a
 * BIFF formula (FormulaCompiler), which both come in reverse Polish order. The branches of IF and
 * CHOOSE become control tokens that jump; in an array formula, and over an operand of the array class
 * (an argument SUMPRODUCT takes as an array, an array constant), the operators and value functions
 * are wrapped so that they repeat over arrays.
 */
public class Converter {
    private FormulaToken first;
    private FormulaToken last;
    /** The token before last. */
    private FormulaToken previous;
    private int flags;
    private boolean arrayFormula;
    /** The open IF and CHOOSE calls, innermost last. */
    private final ArrayList<Branches> open = new ArrayList<>();

    /** An IF or CHOOSE whose branches are being read. */
    private static final class Branches {
        final ControlToken control;
        final ArrayList<FormulaToken> starts = new ArrayList<>();
        final ArrayList<SkipToken> skips = new ArrayList<>();
        boolean waitingForStart = true;

        Branches(ControlToken control) {
            this.control = control;
        }
    }

    /** The token where each operand on the stack starts, as the tokens so far leave it. */
    private final ArrayList<FormulaToken> operands = new ArrayList<>();
    /** The starts of the operands that give arrays: an array-class reference or constant, or what repeats over one. */
    private final java.util.Set<FormulaToken> arrays = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Takes the operands of a call or an operator off the stack and puts its result on, which starts
     * where its first operand does; returns that start (null for a token that only steers).
     */
    static FormulaToken pushOperand(ArrayList<FormulaToken> operands, FormulaToken token) {
        if (token instanceof ControlToken || token instanceof ArrayFunction)
            return null;
        int n = token.isOperand() ? 0 : Math.min(token.getArgCount(), operands.size());
        FormulaToken start = n > 0 ? operands.get(operands.size() - n) : token;
        operands.subList(operands.size() - n, operands.size()).clear();
        operands.add(start);
        return start;
    }

    /** Puts a function's name before the argCount operands on top of the stack, as a call by name has it. */
    public void insertCallName(FormulaToken name, int argCount) {
        int at = operands.size() - argCount;
        FormulaToken start = argCount > 0 && at >= 0 ? operands.get(at) : null;
        if (start == null) {
            append(name);
            return;
        }
        name.next = start;
        if (start == first)
            first = name;
        else
            for (FormulaToken t = first; t != null; t = t.next)
                if (t.next == start) {
                    t.next = name;
                    break;
                }
        if (start == last)
            previous = name;
        for (Branches b : open)
            b.starts.replaceAll(t -> t == start ? name : t);
        operands.add(at, name);
    }

    /** Starts a new formula; keepAuxData starts an array formula (the compiler's flag 0x4000). */
    public void begin(boolean keepAuxData) {
        first = last = null;
        operands.clear();
        arrays.clear();
        flags = 0;
        setArrayFormula(keepAuxData);
        open.clear();
    }

    public void setArrayFormula(boolean arrayFormula) {
        this.arrayFormula = arrayFormula;
        if (arrayFormula) {
            flags |= AddinState.ARRAY;
        }
    }

    private FormulaToken append(FormulaToken token) {
        previous = last;
        if (last == null) {
            first = token;
        } else {
            last.next = token;
        }
        last = token;
        FormulaToken start = pushOperand(operands, token);
        if (start != null && token.isOperand() && (token.tokenClass() == 96 || token.isArray()))
            arrays.add(start);
        for (Branches b : open) {
            if (b.waitingForStart) {
                b.starts.add(token);
                b.waitingForStart = false;
            }
        }
        flags |= token.getClassFlags() & (AddinState.VOLATILE | AddinState.DYNAMIC);
        return start;
    }

    /** Whether one of the count operands on top of the stack gives an array. */
    private boolean givesArray(int count) {
        for (int i = Math.max(0, operands.size() - count); i < operands.size(); i++)
            if (arrays.contains(operands.get(i)))
                return true;
        return false;
    }

    /** Marks the operand starting at start as giving an array or not. */
    private void markArray(FormulaToken start, boolean array) {
        if (start != null && array)
            arrays.add(start);
        else if (start != null)
            arrays.remove(start);
    }

    public void addConstant(MatrixCell value, int position) {
        append(new ConstantToken(value, position));
    }

    /**
     * An operator of the given ptg taking count operands; ptg 0x16 is a missing argument, which
     * reads as an empty value.
     */
    public void addOperator(short ptg, int position, int count) {
        if (ptg == TokenBase.eMissArg) {
            append(new ConstantToken(new MatrixCell(), position));
            return;
        }
        int n = ptg >= TokenBase.eUPlus ? 1 : 2;
        boolean array = arrayFormula || givesArray(n);
        boolean spread = array && ptg != TokenBase.eUPlus && ptg != TokenBase.eParen
                && (ptg < TokenBase.eISect || ptg > TokenBase.eRange);
        if (spread) {
            append(new ArrayFunction(n));
        }
        if (ptg >= TokenBase.eISect && ptg <= TokenBase.eRange && last != null) {
            // the operands of a range, union or intersection are references, whatever the context
            if (isReference(last))
                asReference(previous);
            asReference(last);
        }
        markArray(append(new OperatorToken(ptg, position)), spread || array && ptg == TokenBase.eUPlus);
    }

    private static boolean isReference(FormulaToken t) {
        return t instanceof CellRef || t instanceof AreaRef || t instanceof RefToken;
    }

    /** Gives a cell or area token the reference class. */
    private static void asReference(FormulaToken t) {
        if (t != null && isReference(t) && (t.ptgId & 0x60) != 0x20)
            t.setTokenId((short) ((t.ptgId & ~0x60) | 0x20));
    }

    /** An operator read from a BIFF formula. */
    public void addOperation(OpcodeEntry entry, int position) {
        addOperator(entry.opcode, position, entry.operands);
    }

    /** Puts one more pair of parentheses around the expression just added. */
    public void addParentheses() {
        if (last != null) {
            last.addParen();
        }
    }

    /** tAttrSum: SUM of one argument. */
    public void addAttribute(int kind, int position) {
        addVarFunction(4, 1, (short) 0x22, position);
    }

    public void markVolatile() {
        flags |= AddinState.VOLATILE;
    }

    /** The formula is shared by a range of cells; its relative references follow each cell. */
    public void applyCurrentCell() {
        flags |= 0x8000;
    }

    /**
     * Starts the branches of IF; the condition has been added. An array formula's IF has none: it
     * takes all its values, and its call picks between them element by element (addVarFunction).
     */
    public void addIf() {
        if (arrayFormula) {
            open.add(new Branches(null));
            return;
        }
        IfToken token = new IfToken();
        append(token);
        open.add(new Branches(token));
    }

    /** Starts the branches of CHOOSE; the index has been added. */
    public void addChoose() {
        ChooseFunction token = new ChooseFunction();
        append(token);
        open.add(new Branches(token));
    }

    /** Ends a branch of the innermost IF or CHOOSE. */
    public void addSkip() {
        if (open.isEmpty()) {
            return;
        }
        Branches b = open.get(open.size() - 1);
        if (b.control == null) {
            return;
        }
        SkipToken skip = new SkipToken();
        append(skip);
        b.skips.add(skip);
        b.waitingForStart = true;
    }

    /** Closes the innermost IF or CHOOSE at the function token that ends it. */
    private void closeBranches(FormulaToken end) {
        Branches b = open.remove(open.size() - 1);
        if (b.control == null) {
            return;
        }
        // the function token that ends the call starts no branch (IF without a value for FALSE)
        b.starts.remove(end);
        b.control.endToken = end;
        for (SkipToken skip : b.skips) {
            skip.endToken = end;
        }
        if (b.control instanceof IfToken) {
            ((IfToken) b.control).elseToken = b.starts.size() > 1 ? b.starts.get(1) : null;
        } else {
            ((ChooseFunction) b.control).choices = b.starts.toArray(new FormulaToken[0]);
        }
    }

    public void addArray(Matrix values, boolean backup, short ptg, int position) {
        append(new ArrayConstant(values, backup, ptg, position));
    }

    /** A function with a fixed argument count. */
    public void addFunction(int code, short ptg, int position) {
        BaseFunction function = BaseFunction.getFunc(code);
        if (function == null) {
            function = new BaseFunction("#FUNC!", -1, true, code, 0, 30, (short) -1);
        }
        if (function.isAddin()) {
            addFunctionCall(new FuncToken(function, function.m_nMinArgs, ptg, position), function, function.m_nMinArgs);
        } else {
            addFunctionCall(new FixedArgFunction(function, ptg, position), function, function.m_nMinArgs);
        }
    }

    /** A function with a variable argument count; IF and CHOOSE close their branches here. */
    public void addVarFunction(int code, int argCount, short ptg, int position) {
        BaseFunction function = BaseFunction.getFunc(code);
        if (function == null) {
            function = new BaseFunction("#FUNC!", -1, true, code, 0, 30, (short) -1);
        }
        FormulaToken token = function.isAddin() ? new FuncToken(function, argCount, ptg, position)
                : new VarArgFunction(function, argCount, ptg, position);
        if (code == 1 && arrayFormula) {
            // a file's IF may come without the attribute that starts its branches
            if (!open.isEmpty() && open.get(open.size() - 1).control == null) {
                open.remove(open.size() - 1);
            }
            append(new ArrayFunction(argCount));
            markArray(append(new FuncToken(function, argCount, ptg, position)), true);
            return;
        }
        if ((code == 1 || code == 100) && !open.isEmpty()) {
            append(token);
            closeBranches(token);
            return;
        }
        addFunctionCall(token, function, argCount);
    }

    private void addFunctionCall(FormulaToken token, BaseFunction function, int argCount) {
        // a call by name (IFERROR) has the arguments of the function its name, the first operand, calls
        BaseFunction called = function;
        int name = 0;
        FormulaToken first = argCount > 0 && operands.size() >= argCount ? operands.get(operands.size() - argCount) : null;
        if (function.m_eFuncNum == 255 && first instanceof ExternNameToken && ((ExternNameToken) first).addinName != null
                && ((ExternNameToken) first).addinName.addin != null) {
            called = ((ExternNameToken) first).addinName.addin;
            name = 1;
        }
        // the value arguments repeat over an array; a reference argument goes to the function whole
        long whole = name;
        boolean values = false;
        boolean array = arrayFormula;
        for (int i = 1 + name; i <= argCount && i <= 64; i++) {
            if (called.getArgType(i - name) != 64) {
                whole |= 1L << (i - 1);
            } else {
                values = true;
                array |= operands.size() - argCount + i - 1 >= 0 && arrays.contains(operands.get(operands.size() - argCount + i - 1));
            }
        }
        boolean spread = array && values && argCount <= 64 && (name == 1 || notByName(function));
        if (spread) {
            append(new ArrayFunction(argCount, whole));
        }
        markArray(append(token), spread || function.resultClass == 96);
        if (function.m_bAlwaysCalc) {
            flags |= AddinState.VOLATILE;
        }
        if (function.resultClass == 32 || function.m_eFuncNum == 255) {
            flags |= AddinState.DYNAMIC;
        }
    }

    private static boolean notByName(BaseFunction function) {
        return function.m_eFuncNum != 255;
    }

    /** A call of a function by name, or an add-in called directly. */
    public void addUserFunction(FuncToken token, short ptg, int position) {
        if (token == null) {
            MatrixCell error = new MatrixCell();
            error.setError(5);
            addConstant(error, position);
            return;
        }
        append(new FuncToken(token.function, token.argCount, ptg, position));
    }

    /** A defined name, an external name or a name of a function. */
    public void addNameToken(FormulaToken name, int count) {
        append(name);
        flags |= AddinState.DYNAMIC;
    }

    /** A cell of the formula's sheet; a non-zero relative flag makes that part relative. */
    public void addRef(int row, int col, int rowRelative, int colRelative, short ptg, int position) {
        append(new CellRef(row, col, rowRelative != 0, colRelative != 0, ptg, position));
    }

    public void addArea(int firstRow, int firstCol, int lastRow, int lastCol, int firstRowRelative, int firstColRelative,
                        int lastRowRelative, int lastColRelative, short ptg, int position) {
        append(new AreaRef(firstRow, firstCol, lastRow, lastCol, firstRowRelative != 0, firstColRelative != 0,
                lastRowRelative != 0, lastColRelative != 0, ptg, position));
    }

    /** A cell on other sheets. */
    public void addExternRef(RangeRef ref, int row, int col, int rowRelative, int colRelative, short ptg, int position) {
        append(new Cell3DRef(ref, row, col, rowRelative != 0, colRelative != 0, ptg, position));
    }

    public void addExternArea(RangeRef ref, int firstRow, int firstCol, int lastRow, int lastCol, int firstRowRelative,
                              int firstColRelative, int lastRowRelative, int lastColRelative, short ptg, int position) {
        append(new Area3DRef(ref, firstRow, firstCol, lastRow, lastCol, firstRowRelative != 0, firstColRelative != 0,
                lastRowRelative != 0, lastColRelative != 0, ptg, position));
    }

    /**
     * A reference to a part of a table; the table and its columns are resolved to the area, which
     * is referred to absolutely.
     */
    public void addTableFunction(RangeRef ref, int prompt, int rowOffset, int colOffset, int localIdx, int globalIdx,
                                 int firstRow, int firstCol, int lastRow, int lastCol, int firstRowRelative,
                                 int firstColRelative, int lastRowRelative, int lastColRelative, short ptg, int position) {
        addExternArea(ref, firstRow, firstCol, lastRow, lastCol, 0, 0, 0, 0, ptg, position);
    }

    // the same, with the relative parts as the parser reads them

    public void addRef(int row, int col, boolean rowRelative, boolean colRelative, short ptg, int position) {
        append(new CellRef(row, col, rowRelative, colRelative, ptg, position));
    }

    public void addArea(int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRelative,
                        boolean firstColRelative, boolean lastRowRelative, boolean lastColRelative, short ptg,
                        int position) {
        append(new AreaRef(firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative,
                lastRowRelative, lastColRelative, ptg, position));
    }

    public void addExternRef(RangeRef ref, int row, int col, boolean rowRelative, boolean colRelative, short ptg,
                             int position) {
        append(new Cell3DRef(ref, row, col, rowRelative, colRelative, ptg, position));
    }

    public void addExternArea(RangeRef ref, int firstRow, int firstCol, int lastRow, int lastCol,
                              boolean firstRowRelative, boolean firstColRelative, boolean lastRowRelative,
                              boolean lastColRelative, short ptg, int position) {
        append(new Area3DRef(ref, firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative,
                lastRowRelative, lastColRelative, ptg, position));
    }

    public void addTableFunction(RangeRef ref, int prompt, int rowOffset, int colOffset, int localIdx, int globalIdx,
                                 int firstRow, int firstCol, int lastRow, int lastCol, boolean firstRowRelative,
                                 boolean firstColRelative, boolean lastRowRelative, boolean lastColRelative,
                                 short ptg, int position) {
        addExternArea(ref, firstRow, firstCol, lastRow, lastCol, false, false, false, false, ptg, position);
    }

    /** A part of a table an extension parser read: its cells, referred to absolutely. */
    public void addTableRef(TableRef table, short ptg, int position) {
        addExternArea(table.sheets, table.area.getFirstRow(), table.area.getFirstCol(), table.area.getLastRow(),
                table.area.getLastCol(), false, false, false, false, ptg, position);
    }

    /** A token an extension parser read, standing for the value it gave. */
    public void addExternalToken(short ptg, MatrixCell value, int position) {
        addConstant(value, position);
    }

    /** A number stored in the formula as a whole number. */
    public void addRawValue(int value, int position) {
        addConstant(new MatrixCell(value), position);
    }

    /** The shared formula of a range, as read once for all its cells. */
    public Evaluation convertShared(AddinState formula) {
        return formula;
    }

    /** The formula built so far. */
    public AddinState build() {
        while (!open.isEmpty()) {
            closeBranches(last);
        }
        return new AddinState(first, flags);
    }
}
