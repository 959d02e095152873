package com.selnotia.formula;

import com.selnotia.util.Matrix;
import com.selnotia.util.MatrixCell;

/**
 * FREQUENCY(data_array, bins_array): a column with one count per bin and one more for the values
 * above the largest bin. Each value is counted in the smallest bin that is not below it; the counts
 * keep the order of the bins as given.
 */
class FrequencyFunction {

    void evaluate(FormulaInterpreter interpreter, CellRange[] args, int index) {
        CellRange data = args[index];
        CellRange bins = args[index + 1];
        if (interpreter.listAccumulator == null) {
            interpreter.listAccumulator = new ListAccumulator();
        }
        ListAccumulator list = (ListAccumulator) interpreter.listAccumulator;
        list.evaluateRange(interpreter, args, index + 1, 1);
        if (bins.isError()) {
            data.copyCellFrom(bins);
            return;
        }
        int binCount = list.index;
        double[] limits = new double[binCount];
        MatrixCell[] binCells = binCount > 0 ? bins.defaultValues.getRow(0) : new MatrixCell[0];
        for (int b = 0; b < binCount; b++) {
            limits[b] = binCells[b].number;
        }
        list.evaluateRange(interpreter, args, index, 1);
        if (data.isError()) {
            return;
        }
        int valueCount = list.index;
        double[] values = new double[valueCount];
        MatrixCell[] valueCells = valueCount > 0 ? data.defaultValues.getRow(0) : new MatrixCell[0];
        for (int v = 0; v < valueCount; v++) {
            values[v] = valueCells[v].number;
        }
        int[] counts = new int[binCount + 1];
        for (double value : values) {
            int best = binCount;
            for (int b = 0; b < binCount; b++) {
                if (value <= limits[b] && (best == binCount || limits[b] < limits[best])) {
                    best = b;
                }
            }
            counts[best]++;
        }
        Matrix result = data.resizeArray(binCount + 1, 1);
        for (int b = 0; b <= binCount; b++) {
            result.get(b, 0).setInt(counts[b]);
        }
    }
}
