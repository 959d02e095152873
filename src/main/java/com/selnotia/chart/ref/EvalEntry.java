package com.selnotia.chart.ref;

import com.selnotia.sheet.pivot.PivotGroup;
import com.selnotia.util.CodedObject;

/**
 * One line of an axis of a pivot table as the rules of its format selections read it: the node
 * the line has at each field of the axis.
 */
public class EvalEntry {

    /**
     * Which part of the table a rule is evaluated over.
     */
    public static final class Mode extends CodedObject {
        public static final Mode ROWS = new Mode();
        public static final Mode COLUMNS = new Mode();
        public static final Mode DATA = new Mode();
    }

    private final PivotGroup line;

    public EvalEntry(PivotGroup line) {
        this.line = line;
    }

    public PivotGroup getLine() {
        return this.line;
    }

    /**
     * The node of the line at the field at position: an item, or the data item at the data
     * slot.
     */
    public Object getValue(int position) {
        return this.line.getNode(position);
    }
}
