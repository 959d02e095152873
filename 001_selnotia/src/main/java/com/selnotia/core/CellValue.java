package com.selnotia.core;

/**
 * A value a number format is applied to, such as a date of a page header.
 */
public class CellValue extends com.selnotia.util.MatrixCell {
}
