package com.selnotia.chart.ref;

/**
 * What the names of a pivot reference belong to: the table whose fields and items it names.
 */
public interface RefTarget extends RefObject {
}
