package com.selnotia.formula;

/** SMALL(array, k): the k-th smallest number of the array. */
class SmallFunction extends LargeFunction {
    @Override
    boolean ascending() {
        return true;
    }
}
