package com.selnotia.util;

/**
 * A number a method gives back through its argument, besides its own result.
 */
public final class ValueHolder {
    public double value;
}
