package com.selnotia.chart.ref;

import com.selnotia.sheet.pivot.PivotArea;

/**
 * The lines of the row or the column axis of a pivot table as the rules of its format selections
 * read them; valid when the axis holds the data slot, whose position is the current index.
 */
public class EvalContext {
    private final PivotArea area;

    public EvalContext(PivotArea area) {
        this.area = area;
    }

    /**
     * Whether the axis holds the data slot, so that its lines tell their data items.
     */
    public boolean isValid() {
        return getCurrentIndex() >= 0;
    }

    /**
     * The position of the data slot among the fields of the axis, -1 without one.
     */
    public int getCurrentIndex() {
        for (int i = 0; i < this.area.size(); i++)
            if (this.area.componentAt(i).isDataSlot())
                return i;
        return -1;
    }

    public int getEntryCount() {
        return this.area.groupCount();
    }

    public EvalEntry getEntry(int line) {
        return new EvalEntry(this.area.getGroup(line));
    }
}
