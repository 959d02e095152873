package com.selnotia.enums;

/**
 * The top-N evaluation of a pivot conditional format, in file order.
 */
public enum PivotTopNType {
    none, all, row, column
}
