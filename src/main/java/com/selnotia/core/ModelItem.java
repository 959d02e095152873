package com.selnotia.core;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;

import java.util.LinkedHashMap;

/**
 * An item of a model object (a range format, a sheet object) that records its changes by kind: a
 * change of a kind is numbered by the kind's tag, so the owner can tell which parts changed and in
 * which order.
 */
public abstract class ModelItem extends com.selnotia.util.AbstractArray implements Instantiable, Tagged, FormatGroup {
	private final Object owner;
	private LinkedHashMap<Tag, Integer> changes = new LinkedHashMap<Tag, Integer>();
	/** The changed kinds read from cells whose values differ (mixed). */
	private java.util.HashSet<Tag> mixed = new java.util.HashSet<Tag>();

	protected ModelItem(Object owner) {
		this.owner = owner;
	}

	/** A copy of pattern, for the owner pattern's is copied to. */
	protected ModelItem(ModelItem pattern, CopyInfo copyInfo) {
		super(pattern, copyInfo);
		this.owner = pattern.owner;
	}

	public Object getOwner() {
		return owner;
	}

	public abstract Instantiable newInstance(CopyInfo copyInfo);

	/** The item is to be read anew: the changes recorded so far are dropped. */
	public void invalidate() {
		changes.clear();
		mixed.clear();
	}

	/** The kinds of the item's fields. */
	protected abstract Tag[] getKinds();

	/** A field is selected when a change of its kind is recorded. */
	public boolean isSelected(FormatFields.Field field) {
		return changes.containsKey(field);
	}

	public boolean isTracked(FormatFields.Field field) {
		return isSelected(field);
	}

	public boolean hasValue(FormatFields.Field field) {
		return changes.containsKey(field) && !mixed.contains(field);
	}

	public void setUniform(FormatFields.Field field, boolean uniform) {
		if (uniform)
			mixed.remove(field);
		else
			mixed.add((Tag) field);
	}

	public void setConsistent(FormatFields.Field field, boolean consistent) {
		setUniform(field, consistent);
	}

	public boolean hasAnySet() {
		for (Tag kind : changes.keySet())
			if (!mixed.contains(kind))
				return true;
		return false;
	}

	public void setAllFlags(boolean on) {
		changes.clear();
		mixed.clear();
		if (on)
			for (Tag kind : getKinds())
				changes.put(kind, kind.next());
	}

	public void reset() {
		setAllFlags(false);
	}

	public void commit() {
		for (Tag kind : mixed)
			changes.remove(kind);
		mixed.clear();
	}

	public FormatGroup copyGroup(CopyInfo copyInfo) {
		return (FormatGroup) clone(copyInfo);
	}

	/** The field is set: selected, with one value. */
	protected void select(FormatFields.Field field) {
		setChanged((Tag) field, true);
		mixed.remove(field);
	}

	/** The field no longer counts. */
	protected void deselect(FormatFields.Field field) {
		setChanged((Tag) field, false);
		mixed.remove(field);
	}

	/** Accepts every kind; items that know only some override this. */
	public void checkTag(Tag kind) throws ModelException {
	}

	/** Records a change of kind, numbered by the kind's tag, or drops the one recorded. */
	public void setChanged(Tag kind, boolean changed) {
		try {
			checkTag(kind);
		} catch (ModelException e) {
			throw new IllegalArgumentException(e);
		}
		if (changed)
			changes.put(kind, kind.next());
		else
			changes.remove(kind);
	}

	/** True when a change of kind is recorded. */
	public boolean isChanged(Tag kind) {
		return changes.containsKey(kind);
	}

	public void copy(Constant source, CopyInfo copyInfo) {
		changes = new LinkedHashMap<Tag, Integer>(((ModelItem) source).changes);
		mixed = new java.util.HashSet<Tag>(((ModelItem) source).mixed);
		super.copy(source, copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		copy((Constant) source, copyInfo);
	}

	/** 0 when target is an item of the same kind with the same changes recorded and the same values, else 1. */
	public int compare(Constant target, CopyInfo copyInfo) {
		return target != null && target.getClass() == getClass() && ((ModelItem) target).changes.keySet().equals(changes.keySet())
				&& ((ModelItem) target).mixed.equals(mixed) && sameValues(target) ? 0 : 1;
	}

	/** Whether target, an item of this class, holds the same values; a group compares its fields. */
	protected boolean sameValues(Constant target) {
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + changes.keySet();
	}
}
