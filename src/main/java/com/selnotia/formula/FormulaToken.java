package com.selnotia.formula;

import com.selnotia.biff.CopyContext;

/**
 * One token of a compiled formula. The tokens of a formula form a chain in reverse Polish order
 * through next; the interpreter runs them one after another. Each token sets the interpreter's
 * handler to the token that runs after it, so control tokens can jump.
 *
 * The token id is the BIFF ptg, with the class bits 0x20 (reference), 0x40 (value) and 0x60
 * (array) of operand tokens. The position is the offset of the token in the formula text.
 */
public abstract class FormulaToken {
    public FormulaToken next;
    short ptgId;
    int position;
    /** Pairs of parentheses written around the expression that ends with this token. */
    byte parenCount;

    protected FormulaToken(short ptgId, int position) {
        this.ptgId = ptgId;
        this.position = position;
    }

    public final short getTokenId() {
        return ptgId;
    }

    public void setTokenId(short token) {
        ptgId = token;
    }

    public final int getXf() {
        return position;
    }

    /** True for a token of value class, whose reference is read as a value. */
    public final boolean isValueClass() {
        return (ptgId & 0x60) == 0x40;
    }

    /** Full evaluation: pushes or combines operands and sets the next handler. */
    public abstract void evaluate(FormulaInterpreter interpreter) throws InterruptedException;

    /**
     * Dependency pass: only references check their precedents; nothing is pushed. Tokens without
     * references go on with the next token.
     */
    public void evaluateReference(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.rangeHandler = next;
    }

    /** Lets the visitor see the references of the formula. */
    public void accept(TokenVisitor visitor) {
    }

    /** A copy of this token for a formula copied with the context. */
    public abstract FormulaToken copy(CopyContext copyContext);

    /** True when the other token is of the same kind with the same id. */
    public boolean isSame(FormulaToken other) {
        return other != null && other.getClass() == getClass() && other.ptgId == ptgId;
    }

    /** True when copying the token to another place changes nothing in it. */
    public boolean isCopyIndependent(CopyContext copyContext) {
        return !isReference();
    }

    /** Points every jump to base at newBase, when a token of the chain is replaced. */
    public void replaceToken(FormulaToken base, FormulaToken newBase) {
        if (next == base) {
            next = newBase;
        }
    }

    public int getFirstRow() {
        return 0;
    }

    public int getLastRow() {
        return getFirstRow();
    }

    public int getFirstCol() {
        return 0;
    }

    public int getLastCol() {
        return getFirstCol();
    }

    public boolean isFirstColRelative() {
        return false;
    }

    public boolean isLastColRelative() {
        return isFirstColRelative();
    }

    public boolean isFirstRowRelative() {
        return false;
    }

    public boolean isLastRowRelative() {
        return isFirstRowRelative();
    }

    /**
     * The coordinate setters move a reference when rows or columns are inserted or deleted; a token
     * without coordinates has nothing to move.
     */
    void setFirstCol(int col) {
    }

    void setLastCol(int col) {
    }

    void setFirstRow(int row) {
    }

    void setLastRow(int row) {
    }

    public boolean isArea() {
        return false;
    }

    public boolean isReference() {
        return false;
    }

    /** The token pushes a value or a reference of its own: a constant, a reference or a name. */
    public boolean isOperand() {
        return false;
    }

    /** The token is an array constant. */
    public boolean isArray() {
        return false;
    }

    /** The operand class bits of the token: 32 reference, 64 value, 96 array, 0 none. */
    public int tokenClass() {
        return getTokenId() & 0x60;
    }

    boolean isRangeReference() {
        return false;
    }

    /** The number of operands the token takes from the stack. */
    int getArgCount() {
        return 0;
    }

    /**
     * Bits describing the token for the writers: 8 a coordinate, 16 an absolute reference, 32 a
     * relative one, 48 a mixed one.
     */
    public int getClassFlags() {
        return 0;
    }

    /** File format features the token needs; the writers warn when a format lacks them. */
    public int getWriteFlags() {
        return 0;
    }

    /** File format features without which the token cannot be written at all. */
    public int getWriteDeleteFlags() {
        return 0;
    }

    public final int getParenCount() {
        return parenCount;
    }

    final void addParen() {
        parenCount++;
    }

    /** Adds what identifies the token to the formula's description. */
    public void describe(AddinState state) {
        state.add(ptgId);
    }

    /**
     * Writes the text of the token into the unparser's result stack. A token that only steers the
     * evaluation, such as the array repetition of ArrayFunction, has no text.
     */
    public void unparse(ArrayCriteriaEvaluator acc) {
    }

    /** Writes the token in BIFF form. */
    public abstract void write(RecordWriter out);

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + ptgId + ")";
    }
}
