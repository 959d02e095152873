package com.selnotia.formula;

import com.selnotia.biff.CopyContext;
import com.selnotia.biff.RefFormatter;
import com.selnotia.util.TextBuffer;

/**
 * A reference to one cell of the formula's own sheet. A relative row or column is stored as an
 * offset from the cell being calculated, wrapped to 20 bits for rows and 14 for columns.
 */
public class CellRef extends FormulaToken {
    public int row;
    public short col;
    public boolean relRow;
    public boolean relCol;

    public CellRef(int row, int col, boolean relRow, boolean relCol, short token, int position) {
        super(token, position);
        this.row = row;
        this.col = (short) col;
        this.relRow = relRow;
        this.relCol = relCol;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.cellHandler = next;
        if (isValueClass()) {
            interpreter.pushValue(row, relRow, col, relCol);
        } else {
            interpreter.pushReference(row, relRow, col, relCol);
        }
    }

    @Override
    public void evaluateReference(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.rangeHandler = next;
        interpreter.checkReference(row, relRow, col, relCol);
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new CellRef(row, col, relRow, relCol, ptgId, position);
    }

    @Override
    public boolean isSame(FormulaToken other) {
        if (!super.isSame(other)) {
            return false;
        }
        CellRef o = (CellRef) other;
        return row == o.row && col == o.col && relRow == o.relRow && relCol == o.relCol;
    }

    @Override
    public int getFirstRow() {
        return row;
    }

    @Override
    public int getFirstCol() {
        return col;
    }

    @Override
    public boolean isFirstRowRelative() {
        return relRow;
    }

    @Override
    public boolean isFirstColRelative() {
        return relCol;
    }

    @Override
    void setFirstRow(int row) {
        this.row = row;
    }

    @Override
    void setLastRow(int row) {
        this.row = row;
    }

    @Override
    void setFirstCol(int col) {
        this.col = (short) col;
    }

    @Override
    void setLastCol(int col) {
        this.col = (short) col;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    @Override
    boolean isRangeReference() {
        return true;
    }

    @Override
    public int getClassFlags() {
        return relRow & relCol ? 32 : (relRow | relCol ? 48 : 16);
    }

    @Override
    public void describe(AddinState state) {
        super.describe(state);
        state.add(col);
        state.add(row);
    }

    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        TextBuffer out = acc.results[++acc.rowIndex];
        out.clear();
        appendCell(row, col, relRow, relCol, acc, out);
    }

    /** Writes the cell of a reference at acc's cell to out, relative to that cell when acc is ready. */
    static void appendCell(int row, int col, boolean relRow, boolean relCol, ArrayCriteriaEvaluator acc, TextBuffer out) {
        int r = relRow ? (row + acc.getRow()) & 0xfffff : row;
        int c = relCol ? (col + acc.getColumn()) & 0x3fff : col;
        if (acc.ready) {
            RefFormatter.appendRelRef(r, c, !relRow, !relCol, out, acc.getRow(), acc.getColumn());
        } else {
            RefFormatter.appendRef(r, c, !relRow, !relCol, out);
        }
    }

    @Override
    public void write(RecordWriter out) {
        // written as offsets (bit 0x2000 of out.options clear) it is a ptgRefN, 8 above, as AreaRef writes a ptgAreaN
        out.writeId((out.options & 0x2000) == 0 ? ptgId + 8 : ptgId);
        out.writeCell(row, col, relRow, relCol);
    }

    @Override
    public boolean isOperand() {
        return true;
    }
}
