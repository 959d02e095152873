package com.selnotia.pivot;

/**
 * The field of a pivot table a field button stands for, as the button's painter reads it: its
 * name, and whether the user may change it.
 */
public interface PivotOwner {

	String getName();

	boolean isReadOnly();

	boolean isLocked();
}
