package com.selnotia.rangeops;

import com.selnotia.biff.RangeException;
import com.selnotia.util.XlsException;

/**
 * Sorted row numbers; each insert keeps only the numbers found in both
 * the current values and the inserted ones.
 */
public class SortedIntSet extends RangeCopier {
    /**
     * Sorted ascending; only the first size entries are valid.
     */
    private int[] values;
    private int size;
    private int position;

    SortedIntSet() {
    }

    @Override
    protected void checkSameBook(FilterQuery fV) throws RangeException {
    }

    protected void reset() {
        this.values = null;
        this.size = 0;
        this.position = 0;
    }

    protected boolean hasRemaining() {
        return this.position < this.size;
    }

    protected int nextValue() {
        return this.values[this.position++];
    }

    protected boolean isEmpty() {
        return this.values == null;
    }

    /**
     * The first insert after reset copies the rows as given, and later inserts keep their
     * intersection; both inputs must be sorted ascending. Example: values {2,5,9} and new
     * {1,5,9,12} leave {5,9}.
     */
    @Override
    public void insertRows(int count, int[] newNums) throws XlsException {
        int iOld = 0; // index for old nums
        int iNew = 0; // index for new nums
        int i = 0; // index for sortedNums
        int[] sortedNums;

        // A null array means nothing has been inserted since reset.
        if (values == null) {
            // replace
            values = new int[count];
            size = count;
            System.arraycopy(newNums, 0, values, 0, count);
            return;
        }

        // The result can be no longer than size + count; it is trimmed to i entries below.
        sortedNums = new int[size + count];
        while ((iOld < size) && (iNew < count)) {
            if (newNums[iNew] < values[iOld]) {
                // new value is smaller than the next old one: skip it
                iNew++;
            } else if (values[iOld] < newNums[iNew]) {
                // old value is smaller than the next new one: skip it
                iOld++;
            } else {
                // value is in both lists: keep it
                sortedNums[i] = newNums[iNew];
                iNew++;
                iOld++;
                i++;
            }
        }
        // An empty intersection leaves a zero-length array, not null, so isEmpty then returns
        // false.
        size = i;
        values = new int[i];
        System.arraycopy(sortedNums, 0, values, 0, i);
    }
}
