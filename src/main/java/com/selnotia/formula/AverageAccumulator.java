/*
 * Keeps a running sum and count, and finish writes their quotient, or error code 2 when no value
 * was added.
 */
package com.selnotia.formula;

class AverageAccumulator extends Accumulator {
	int count;
	double sum;

	@Override
	void reset() {
		count = 0;
		sum = 0.0d;
	}

	@Override
	void add(double value) {
		sum += value;
		count++;
	}

	@Override
	void finish(CellRange cell) {
		if (count != 0) {
			cell.setNumber(sum / (double) count);
		} else {
			cell.setError((short)2);
		}
	}
}
