package com.selnotia.api;

/**
 * The targets a copy of a sheet can be made for, as the copy context names them. A copy context
 * with no target makes a full clone of the sheet; one that names DEFAULT makes the default copy,
 * which also takes the sheet's drawings, calculation state and indexes.
 */
public final class Targets {

	/** The default copy of a sheet: everything a full clone takes but the book's own settings. */
	public static final Object DEFAULT = new Object();

	private Targets() {
	}
}
