package com.selnotia.core;

/**
 * A group of fields of a format (the font, the borders, the fill...). A field is selected when it
 * counts: it was read from cells, or it was set. A selected field read from cells whose values
 * differ is not uniform; only the fields that are selected and uniform have a value, and only
 * those are written when the format is applied.
 */
public interface FormatGroup {

	/** The field counts: it was read or set. */
	boolean isSelected(FormatFields.Field field);

	/** The field is followed by the group: selected. */
	boolean isTracked(FormatFields.Field field);

	/** The field is selected and has one value. */
	boolean hasValue(FormatFields.Field field);

	/** Marks a field as having one value in all the cells read (uniform), or as mixed. */
	void setUniform(FormatFields.Field field, boolean uniform);

	/** The same as setUniform. */
	void setConsistent(FormatFields.Field field, boolean consistent);

	/** Some field of the group has a value. */
	boolean hasAnySet();

	/** Selects every field of the group, uniform (on), or none (off). */
	void setAllFlags(boolean on);

	/** No field selected, and the values back to their defaults. */
	void reset();

	/** Keeps only the fields that have a value: the mixed ones are no longer selected. */
	void commit();

	/** A copy of the group, its values and its fields' states, for a copy of the format. */
	FormatGroup copyGroup(com.selnotia.util.CopyInfo copyInfo);
}
