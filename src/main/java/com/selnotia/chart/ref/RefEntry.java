package com.selnotia.chart.ref;

/**
 * One reference a FormulaRefParser read: a name, by its index among the parser's names, and a
 * child of it (an item of a field), by its index among the name's children; or an invalid
 * reference, such as an error value or a child the name does not have.
 */
public class RefEntry {

    /**
     * A position among the names or the children of one.
     */
    public static class Ref {
        private final int index;

        Ref(int index) {
            this.index = index;
        }

        public int getLegacyNewIndex() {
            return this.index;
        }
    }

    private final Ref sheetRef;
    private final Ref itemRef;
    private final boolean invalid;

    RefEntry(int nameIndex, int childIndex, boolean invalid) {
        this.sheetRef = new Ref(nameIndex);
        this.itemRef = new Ref(childIndex);
        this.invalid = invalid;
    }

    /**
     * The name the reference reads, by its index among the parser's names.
     */
    public Ref getSheetRef() {
        return this.sheetRef;
    }

    /**
     * The child the reference reads, by its index among the children of the name; -1 for none.
     */
    public Ref getItemRef() {
        return this.itemRef;
    }

    public boolean isInvalid() {
        return this.invalid;
    }
}
