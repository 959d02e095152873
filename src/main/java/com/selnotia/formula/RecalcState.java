package com.selnotia.formula;

import com.selnotia.biff.BiffBook;

/**
 * The state of one recalculation: the lists of formula cells (1 those that depend on values
 * directly, 2 those that depend on other formulas; list 0 holds cells not to calculate), the
 * iteration of circular references and the clock that NOW and TODAY read once per pass.
 */
final class RecalcState {
    final CellList[] lists = {new CellList(0), new CellList(1), new CellList(2)};
    final CellList shallowCells = lists[1];
    final CellList deepCells = lists[2];
    /** The depth an empty cell counts with: the pass in which cells were last cleared. */
    int blankDepth;
    /** Set when an iteration changed a value by more than the book's maximum change. */
    boolean notConverged;
    int iterationCount;
    final Clock generator = new Clock();
    int firstStamp = -1;
    double firstValue;
    int secondStamp = -1;
    double secondValue;

    /** The date and time of the pass: first the moment as a serial, second the day. */
    static final class Clock {
        double value;
        private double now;

        void init(BiffBook book) {
            java.time.LocalDateTime t = java.time.LocalDateTime.now();
            now = DateMath.serial(t.getYear(), t.getMonthValue(), t.getDayOfMonth()) + t.toLocalTime().toSecondOfDay() / 86400.0;
        }

        void computeFirst() {
            value = now;
        }

        void computeSecond() {
            value = Math.floor(now);
        }
    }
}
