package com.selnotia.core;

/**
 * A user of the shared book state: a view or a workbook attached to it.
 */
public interface Sink {

	/** Attaches the sink to owner, or detaches it when owner is null. */
	void attach(Sheet2 owner);
}
