package com.selnotia.sheet;

/**
 * Something that may take over the entries into an engine's range (a pivot table over its cells,
 * the link of a control): how much it wants them (its affinity: 0 not, 1 with others, 2 alone),
 * and the view the entries then go through.
 */
public interface CellHandler {

	short getAffinity();

	CellView getView();

	/** The handler takes no part in the next entries. */
	void clear();

	/** The handler takes part in the next entries. */
	void activate();

	void deactivate();

	/** An entry in progress through the handler is given up. */
	void cancel();

	/** The handler starts its part again after a change of the range. */
	void restart();
}
