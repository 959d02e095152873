package com.selnotia.formula;

import com.selnotia.util.Matrix;

// collects the accumulated values into the array of a cell
class ListAccumulator extends Accumulator {
    int capacity;
    int index;
    Matrix arrayBuffer;
    CellRange cellRef;

    // prepares the array of 'cellRef' and visits the cell
    public void accumulateCell(FormulaInterpreter v, CellRange cellRef, int firstRow, int firstCol) {
        this.cellRef = cellRef;
        // Empty, missing or text cells are evaluated first, so the cell has a value before its
        // array is read.
        if (this.cellRef.isEmpty() || this.cellRef.isBoolean() || this.cellRef.isText()) {
            this.cellRef.evaluate(v);
        }
        this.cellRef.flushToSheet();
        arrayBuffer = this.cellRef.defaultValues;
        if (arrayBuffer == null) {
            arrayBuffer = this.cellRef.getOrCreateDefaults();
        }
        capacity = arrayBuffer.sizeAt(0);
        v.collectNumbers(this, firstCol, firstRow);
    }

    public void evaluateRange(FormulaInterpreter v, CellRange[] range, int firstRow, int firstCol) {
        cellRef = range[firstRow];
        accumulateCell(v, cellRef, firstRow, firstCol);
    }

    @Override
    void reset() {
        index = 0;
    }

    @Override
    void add(double value) {
        index++;
        if (index > capacity) {
            // grow the buffer; the added size is capped at the count plus 1024
            int i = 9 * ((index + 7) / 8);
            if (i - index > 1024) {
                i = index + 1024;
            }
            arrayBuffer.resize(1, index + i);
            capacity = arrayBuffer.getColumnCount();
            // If the resize gave no room, the value is dropped and index is taken back.
            if (index > capacity) {
                index--;
                return;
            }
        }
        // The logical size always equals the number of stored values.
        arrayBuffer.setSize(1, index);
        arrayBuffer.get(0, index - 1).setNumber(value);
    }

    @Override
    void finish(CellRange cell) {
        // no value taken: the list is empty, not what the cell's array held before
        if (index == 0) {
            arrayBuffer.setSize(1, 0);
        }
        // a value made an array above already holds the list; a reference becomes an area
        if (!cellRef.isError() && !cellRef.isArrayType()) {
            cellRef.prepareForEdit();
        }
    }
}
