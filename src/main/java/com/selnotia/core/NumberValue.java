package com.selnotia.core;

/**
 * A number a number format is applied to, as the sheet printer names it (see CellValue).
 */
public class NumberValue extends CellValue {
}
