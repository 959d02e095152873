package com.selnotia.engine;

/**
 * A value an input evaluates to or assigns.
 */
public class Value extends com.selnotia.core.CellValue {
}
