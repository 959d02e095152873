package com.selnotia.biff.ref;

/**
 * What paints extra ranges over a selection (the ranges a formula being edited refers to):
 * updateRows rebuilds them from their sources.
 */
public interface RowSource {
	void updateRows();
}
