package com.selnotia.formula;

import com.selnotia.biff.BiffBook;
import com.selnotia.biff.CopyContext;
import com.selnotia.biff.SheetData;

/**
 * A reference to one cell on other sheets, such as Sheet2!A1 or Sheet1:Sheet3!A1.
 */
public class Cell3DRef extends RefToken {
    public int row;
    public short col;
    public boolean relRow;
    public boolean relCol;

    public Cell3DRef(RangeRef ref, int row, int col, boolean relRow, boolean relCol, short token, int position) {
        super(ref, token, position);
        this.row = row;
        this.col = (short) col;
        this.relRow = relRow;
        this.relCol = relCol;
    }

    @Override
    public void evaluate(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.cellHandler = next;
        BiffBook book = rangeRef.sheet.book;
        int first = rangeRef.startIndex;
        int last = rangeRef.endIndex;
        if (book == null || first < 0 || last < 0) {
            interpreter.pushError((short) 4);
            return;
        }
        int r = relRow ? (row + interpreter.row) & 0xfffff : row;
        int c = relCol ? (col + interpreter.column) & 0x3fff : col;
        if (first != last) {
            interpreter.push3DRef(book, first, r, c, last, r, c);
            return;
        }
        SheetData sheet = book.getSheet(first);
        if (isValueClass()) {
            interpreter.pushCellValue(sheet, r, c);
        } else {
            interpreter.pushSheetReference(sheet, r, c);
        }
    }

    @Override
    public void evaluateReference(FormulaInterpreter interpreter) throws InterruptedException {
        interpreter.rangeHandler = next;
        BiffBook book = rangeRef.sheet.book;
        int first = rangeRef.startIndex;
        int last = rangeRef.endIndex;
        if (book == null || first < 0 || last < 0) {
            return;
        }
        int r = relRow ? (row + interpreter.row) & 0xfffff : row;
        int c = relCol ? (col + interpreter.column) & 0x3fff : col;
        interpreter.check3DRef(book, first, r, c, last, r, c);
    }

    @Override
    public FormulaToken copy(CopyContext copyContext) {
        return new Cell3DRef(copyRange(copyContext), row, col, relRow, relCol, ptgId, position);
    }

    @Override
    public boolean isSame(FormulaToken other) {
        if (!super.isSame(other)) {
            return false;
        }
        Cell3DRef o = (Cell3DRef) other;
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
    boolean isRangeReference() {
        return true;
    }

    @Override
    public int getClassFlags() {
        return super.getClassFlags() | (relRow & relCol ? 0x80 : (relRow | relCol ? 0xC0 : 0x40));
    }

    @Override
    public void describe(AddinState state) {
        super.describe(state);
        state.add(col);
        state.add(row);
    }

    @Override
    public void unparse(ArrayCriteriaEvaluator acc) {
        super.unparse(acc);
        CellRef.appendCell(row, col, relRow, relCol, acc, acc.results[acc.rowIndex]);
    }

    @Override
    public void write(RecordWriter out) {
        super.write(out);
        out.writeCell(row, col, relRow, relCol);
    }
}
