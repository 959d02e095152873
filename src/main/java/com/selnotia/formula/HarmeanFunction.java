package com.selnotia.formula;

/**
 * HARMEAN: the count divided by the sum of the reciprocals. A number that is not positive, or no
 * number at all, gives error 6.
 */
class HarmeanFunction extends GeomeanFunction {

    @Override
    double term(double value) {
        return 1.0 / value;
    }

    @Override
    double mean(double sumInverse) {
        return count / sumInverse;
    }
}
