package com.selnotia.sheet;

/**
 * A span of cells of a sheet that a record covers: its corners, and whether it is a merged area.
 */
public interface Span {

	boolean isMerged();

	int getFirstRow();

	int getFirstCol();

	int getLastRow();

	int getLastCol();
}
