package com.selnotia.core;

/** A block of values a formula is read from: the key of a name given as an array of values. */
public class FormulaBuffer extends com.selnotia.util.Matrix {
}
