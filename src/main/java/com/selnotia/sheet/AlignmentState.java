package com.selnotia.sheet;

import com.selnotia.core.FormatFields;
import com.selnotia.core.FormatGroup;
import com.selnotia.j.AlignmentFormat;
import com.selnotia.util.CopyInfo;

/**
 * The alignment fields of a range format beyond its cell flags: the indent of the text and
 * whether it is shrunk to fit. A field set, or read alike from every cell, has a value; one read
 * from cells that differ is mixed.
 */
public class AlignmentState extends AlignmentFormat implements FormatGroup {

	public static final FormatFields.Kind INDENT = com.selnotia.j.FormatBase.INDENT;
	public static final FormatFields.Kind SHRINK = com.selnotia.j.FormatBase.SHRINK;

	private static final FormatFields.Field[] FIELDS = { INDENT, SHRINK };

	private final java.util.HashSet<FormatFields.Field> selected = new java.util.HashSet<FormatFields.Field>();
	private final java.util.HashSet<FormatFields.Field> mixed = new java.util.HashSet<FormatFields.Field>();

	/** The alignment state of a range format. */
	public AlignmentState(Object owner) {
	}

	@Override
	public void setIndent(int indent) {
		super.setIndent(indent);
		selected.add(INDENT);
		mixed.remove(INDENT);
	}

	@Override
	public void setShrinkToFit(boolean shrinkToFit) {
		super.setShrinkToFit(shrinkToFit);
		selected.add(SHRINK);
		mixed.remove(SHRINK);
	}

	public boolean isSelected(FormatFields.Field field) {
		return selected.contains(field);
	}

	public boolean isTracked(FormatFields.Field field) {
		return selected.contains(field);
	}

	public boolean hasValue(FormatFields.Field field) {
		return selected.contains(field) && !mixed.contains(field);
	}

	public void setUniform(FormatFields.Field field, boolean uniform) {
		if (uniform)
			mixed.remove(field);
		else
			mixed.add(field);
	}

	public void setConsistent(FormatFields.Field field, boolean consistent) {
		setUniform(field, consistent);
	}

	public boolean hasAnySet() {
		for (FormatFields.Field f : FIELDS)
			if (hasValue(f))
				return true;
		return false;
	}

	public void setAllFlags(boolean on) {
		selected.clear();
		mixed.clear();
		if (on)
			selected.addAll(java.util.Arrays.asList(FIELDS));
	}

	public void reset() {
		setAllFlags(false);
		super.setIndent(0);
		super.setShrinkToFit(false);
	}

	public void commit() {
		selected.removeAll(mixed);
		mixed.clear();
	}

	public FormatGroup copyGroup(CopyInfo copyInfo) {
		AlignmentState copy = new AlignmentState(null);
		copy.copyFrom(this);
		copy.selected.addAll(selected);
		copy.mixed.addAll(mixed);
		return copy;
	}

	/** 0 when the two states have the same values and the same fields set. */
	public int compare(AlignmentState other) {
		return getIndent() == other.getIndent() && isShrinkToFit() == other.isShrinkToFit()
				&& selected.equals(other.selected) && mixed.equals(other.mixed) ? 0 : 1;
	}

	/** Takes the indent and the shrinking a cell has, marking each mixed when it differs from the one taken first. */
	public void merge(int indent, boolean shrinkToFit) {
		if (indent != getIndent())
			mixed.add(INDENT);
		if (shrinkToFit != isShrinkToFit())
			mixed.add(SHRINK);
	}
}
