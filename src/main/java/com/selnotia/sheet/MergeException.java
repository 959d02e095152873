package com.selnotia.sheet;

/**
 * Cells cannot be merged: the range overlaps a merged area only in part, or one starts at its
 * first cell.
 */
public class MergeException extends com.selnotia.core.BookException {

	/** The range overlaps a merged area it does not hold whole. */
	public static final short MERGE_CONFLICT = 41;

	public MergeException(short code) {
		super(code);
	}
}
