package com.selnotia.chart.ref;

/**
 * A rule that may be left without a value, and then selects nothing of its own.
 */
public abstract class OptionalValueRule extends ValueRule {

    /**
     * Whether the rule was given a value.
     */
    abstract boolean hasValue();

    @Override
    protected boolean allowsEmpty() {
        return true;
    }
}
