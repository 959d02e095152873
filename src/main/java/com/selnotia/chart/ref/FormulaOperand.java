package com.selnotia.chart.ref;

/**
 * One node of a pivot axis: an item of a field, a data item standing in the data slot, or the
 * blank node of a slot that a group leaves open. Groups hold one node per slot.
 */
public interface FormulaOperand {

    /**
     * True for the blank node of a slot.
     */
    boolean isBlank();

    /**
     * True for a data item standing in the data slot.
     */
    boolean isDataItem();

    /**
     * The node's position in its list: an item's index in its field, a data item's index among
     * the data items.
     */
    int getLegacyNewIndex();

    /**
     * Marks the node as selected.
     */
    void mark();

    void unmark();

    /**
     * Shows or hides the details below the node.
     */
    void setShowDetails(boolean shown);
}
