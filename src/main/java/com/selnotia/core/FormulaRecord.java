package com.selnotia.core;

/** A formula as a value of a record: the value a reference or a formula constant stands for. */
public class FormulaRecord extends com.selnotia.util.MatrixCell {
}
