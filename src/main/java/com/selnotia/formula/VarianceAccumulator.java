package com.selnotia.formula;

/**
 * Two-pass accumulator for the sum of squared deviations from the mean.
 */
class VarianceAccumulator extends Accumulator {

    int count;

    double sum;

    boolean computed;

    double mean;

    /**
     * Runs two passes over the same values. The first sums and counts so that result can derive
     * the mean; the second, skipped on error, adds squared deviations. For 2 and 4: mean 3, result
     * 1+1 = 2.
     */
    public void evaluate(FormulaInterpreter interpreter, CellRange[] stack, int offset, int count) {
        computed = false;
        interpreter.collectNumbers(this, count, offset);
        if (!stack[offset].isError()) {
            interpreter.collectNumbers(this, count, offset);
        }
    }

    @Override
    void reset() {
        // On the second pass count is kept, because result needs it to tell an empty input from a
        // non-empty one.
        if (!computed) {
            count = 0;
            sum = 0;
        }
    }

    @Override
    void add(double value) {
        if (computed) {
            double temp = value - mean;
            sum += temp * temp;
        } else {
            // taken from the first value, so that values all alike have it for their mean (the sum over
            // the count was a unit of the last place off 0.1, 0.1, 0.1, whose DEVSQ was 5.8E-34)
            if (count == 0)
                mean = value;
            sum += value - mean;
            ++count;
        }
    }

    @Override
    void finish(CellRange cr) {
        // The first call only fixes the mean and writes nothing to cr. With no values, the first
        // call already sets error 2, so evaluate skips the second pass.
        if (!computed && count != 0) {
            mean += sum / count;
            computed = true;
            sum = 0;
        } else {
            if (count != 0)
                cr.setNumber(sum);
            else cr.setError((short) 2);
        }
    }
}
