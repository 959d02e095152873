/*
 * Multiplies factor by (1 + value) for each numeric cell and skips empty ones. The first other
 * cell switches to mode 3, after which every cell is ignored and finish reports error 3. Starting
 * from 1, the values 0.1 and 0.2 give 1.1 × 1.2 = 1.32.
 */
package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

final class ScaleRule extends Aggregator {
    double factor;
    short mode;

    @Override
    void reset() {
        this.mode = (short) 0;
    }

    @Override
    void accumulate(FormulaInterpreter engine, CellRange range) {
        accumulate(engine.environment.owner, range);
    }

    @Override
    void accumulate(CacheOwner owner, MatrixCell cell) {
        if (this.mode == 0) {
            if (cell.isNumeric()) {
                this.factor *= 1.0d + cell.number;
            } else if (!cell.isEmpty()) {
                this.mode = (short) 3;
            }
        }
    }

    @Override
    void finish(CellRange result) {
        if (this.mode == 0) {
            result.setNumber(this.factor);
        } else {
            result.setError(this.mode);
        }
    }
}
