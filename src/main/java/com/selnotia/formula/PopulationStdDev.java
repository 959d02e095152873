package com.selnotia.formula;

import com.selnotia.util.CacheOwner;
import com.selnotia.util.MatrixCell;

/**
 * Population variant: divides by n squared, so a single value yields 0.
 */
class PopulationStdDev extends Aggregator {
    double sum;
    double sumSq;
    int count;
    short defaultValue;
    /** The values (text 0, logicals 1 or 0), for their deviations from the mean, as STDEV takes them. */
    final DeviationStat deviations = new DeviationStat(false, false);

    public void evaluate(FormulaInterpreter calculationEngine, CellRange[] operands, int start, int count) {
        calculationEngine.collectValues(this, count, start, true);
    }

    @Override
    void reset() {
        sum = 0.0;
        sumSq = 0.0;
        count = 0;
        defaultValue = 0;
        deviations.reset();
    }

    @Override
    void accumulate(FormulaInterpreter calculationEngine, CellRange result) {
        if (!result.isNumber()) {
            if (!result.isText() && !result.isBoolean()) {
                if (result.isError()) {
                    // if this is the first error we're seeing
                    if (defaultValue == 0) {
                        defaultValue = (short) result.number;
                    }
                    return;
                } else if (!result.isEmpty()) {
                    // bad data cell, ignore
                    return;
                } else {
                    result.number = 0.0; // empty cell counts as zero
                }
            } else if (!result.evaluate(calculationEngine)) { // conversion failed
                if (defaultValue == 0) {
                    defaultValue = (short) result.number;
                }
                return;
            }
        }

        sum += result.number;
        sumSq += result.number * result.number;
        deviations.add(result.number);
        count++;
    }

    @Override
    void accumulate(CacheOwner cache, MatrixCell result) {
        // Text counts as a zero value, and booleans count as 0 or 1.
        if (result.isNumber()) {
            sum += result.number;
            sumSq += result.number * result.number;
            deviations.add(result.number);
            count++;
        } else if (result.isText()) { // text is counted but adds nothing
            deviations.add(0.0);
            count++;
        } else if (result.isBoolean()) {
            if (result.toBoolean(cache, true)) { // equiv to 1.0
                sum += 1.0;
                sumSq += 1.0;
            }
            deviations.add(result.toBoolean(cache, true) ? 1.0 : 0.0);
            count++;
        } else if (result.isError() && defaultValue == 0) { // remember first error value
            defaultValue = (short) result.number;
        }
    }

    @Override
    void finish(CellRange result) {
        if (!result.isError()) {
            if (defaultValue != 0) {
                result.setError(defaultValue);
            } else if (count <= 0) {
                result.setError((short) 2);
            } else {
                // From the deviations from the mean, as STDEVP: for 1, 2 and 3, (1 + 0 + 1)/3 ≈ 0.667, so the
                // result is about 0.816.
                deviations.finish(result);
            }
        }
    }
}
