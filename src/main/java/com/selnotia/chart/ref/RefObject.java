package com.selnotia.chart.ref;

/**
 * An object a pivot reference can stand for: a field, a data item or the table they belong to.
 */
public interface RefObject {
}
