package com.selnotia.core;

/**
 * A value of the model as its items compare and copy it (a Constraint of the copy framework).
 */
public interface Constant extends com.selnotia.util.Constraint {
}
