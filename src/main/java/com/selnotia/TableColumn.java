package com.selnotia;

/**
 * A column of a table (see Table.getColumns): its name, its place in the table, the label of its
 * total row cell and the formula of a calculated column.
 */
public interface TableColumn {
    String getName();

    void setName(String name);

    /** The place of the column in the table, 1 for the first. */
    int getOrdinal();

    String getTotalsRowLabel();

    void setTotalsRowLabel(String label);

    /** The formula of a calculated column, or null. */
    String getColumnFormula();

    void setColumnFormula(String formula);
}
