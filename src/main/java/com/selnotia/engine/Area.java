package com.selnotia.engine;

/**
 * The cells a reference typed into an input stands for: a rectangle of a sheet.
 */
public class Area extends com.selnotia.sheet.RangeInfo {
}
