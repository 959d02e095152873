package com.selnotia.sheet.pivot;

import com.selnotia.util.CodedObject;

/**
 * Where compact and outline layouts put the subtotals of the row fields.
 */
public class SortRule {

    private SortRule() {
    }

    public static final class Kind extends CodedObject {
        /** Subtotals below their blocks. */
        public static final Kind NONE = new Kind();
        /** Subtotals above their blocks. */
        public static final Kind ALL = new Kind();
        /** Above their blocks for the first field only, when there are several. */
        public static final Kind FIRST = new Kind();
    }
}
