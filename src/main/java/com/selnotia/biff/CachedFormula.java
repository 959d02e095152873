package com.selnotia.biff;

import com.selnotia.util.MatrixCell;

/**
 * A formula calculated on its own rather than in a cell, such as the formula of a defined name,
 * with the value it had when last calculated. A value calculated in the current pass (calcStamp)
 * is used again; depth tells the pass in which the value last changed.
 */
public class CachedFormula {
    private final Evaluation formula;
    /** The last value; the formula engine keeps one of its operands here. */
    public MatrixCell value;
    private int stamp;
    private int depth = 65535;
    private int state;

    public CachedFormula(Evaluation formula) {
        this.formula = formula;
    }

    public Evaluation getFormula() {
        return formula;
    }

    public int getCalcStamp() {
        return stamp;
    }

    public void setCalcStamp(int stamp) {
        this.stamp = stamp;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /** 0 once the value was stored by a calculation, other values while it is pending. */
    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
