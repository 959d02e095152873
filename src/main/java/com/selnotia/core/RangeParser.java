package com.selnotia.core;

/**
 * Reads range references in A1 style, as RefParser does.
 */
public class RangeParser extends RefParser {
}
