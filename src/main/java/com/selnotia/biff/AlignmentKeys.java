package com.selnotia.biff;

import com.selnotia.draw.PropertyKeys;

/**
 * The settings of a format's alignment that a record may give or leave to its style: wrapping the
 * text, shrinking it to fit, turning it, merging the cells.
 */
public final class AlignmentKeys {
	public static final PropertyKeys.Key WRAP_TEXT = new PropertyKeys.Key((short) 1);
	public static final PropertyKeys.Key SHRINK = new PropertyKeys.Key((short) 2);
	public static final PropertyKeys.Key ROTATION = new PropertyKeys.Key((short) 3);
	public static final PropertyKeys.Key MERGE = new PropertyKeys.Key((short) 4);

	/** A setting that is on or off. */
	public static final class Flag {
		private final boolean value;

		Flag(boolean value) {
			this.value = value;
		}

		public boolean getValue() {
			return value;
		}
	}

	/** Text does not wrap unless a format says so. */
	public static final Flag DEFAULT = new Flag(false);

	private AlignmentKeys() {
	}
}
