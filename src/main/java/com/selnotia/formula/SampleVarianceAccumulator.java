package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

// sample variance
class SampleVarianceAccumulator extends Aggregator {
    public void evaluate(FormulaInterpreter v, CellRange[] range, int start, int count) {
        v.collectValues(this, count, start, true);
    }

    double sum;
    double sumSquares;
    int count;
    short errorCode;
    /** The values (text 0, logicals 1 or 0), for their deviations from the mean, as STDEV takes them. */
    final DeviationStat deviations = new DeviationStat(true, true);

    @Override
    void reset() {
        sum = 0.0d;
        sumSquares = 0.0d;
        count = 0;
        errorCode = (short) 0;
        deviations.reset();
    }

    @Override
    void accumulate(FormulaInterpreter v, CellRange cell) {
        // Numbers are used as they are, and text and boolean cells are evaluated first. Empty
        // cells count as 0. The first error code is kept, and other kinds are skipped.
        if (!cell.isNumber()) {
            if (!cell.isText() && !cell.isBoolean()) {
                if (cell.isError()) {
                    if (errorCode == (short) 0) {
                        errorCode = (short) ((int) cell.number);
                    }
                    return;
                }
                if (!cell.isEmpty()) {
                    return;
                }
                cell.number = 0.0d;
            } else if (!cell.evaluate(v)) {
                if (errorCode == (short) 0) {
                    errorCode = (short) ((int) cell.number);
                }
                return;
            }
        }
        sum += cell.number;
        sumSquares += cell.number * cell.number;
        deviations.add(cell.number);
        count++;
    }

    @Override
    void accumulate(CacheOwner owner, MatrixCell value) {
        if (value.isNumber()) {
            sum += value.number;
            sumSquares += value.number * value.number;
            deviations.add(value.number);
            count++;
        } else if (value.isText()) {
            deviations.add(0.0);
            count++;
        } else if (value.isBoolean()) {
            // A boolean value always adds to count. It adds 1 to the sums only when it is
            // true.
            if (value.toBoolean(owner, true)) {
                sum += 1.0;
                sumSquares += 1.0;
            }
            deviations.add(value.toBoolean(owner, true) ? 1.0 : 0.0);
            count++;
        } else if (value.isError()) {
            if (errorCode == (short) 0) {
                errorCode = (short) ((int) value.number);
            }
        }
    }

    @Override
    void finish(CellRange cell) {
        // An error already in the cell is left as it is.
        if (!cell.isError()) {
            if (errorCode != (short) 0) {
                cell.setError(errorCode);
            } else if (count <= 1) {
                // Fewer than two values gives error code 2.
                cell.setError((short) 2);
            } else {
                // From the deviations from the mean, e.g. for 1, 2, 3: (1 + 0 + 1)/2 = 1, as VAR: (n·Σx² − (Σx)²)/(n(n−1))
                // from the running sums lost the last digits (VARA of 1.1, 1.2, 1.3 was 0.010000000000001).
                deviations.finish(cell);
            }
        }
    }
}
