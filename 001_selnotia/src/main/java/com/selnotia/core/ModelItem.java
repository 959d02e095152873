package com.selnotia.core;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;

import java.util.LinkedHashMap;

/**
 * An item of a model object (a range format, a sheet object) that records its changes by kind: a
 * change of a kind is numbered by the kind's tag, so the owner can tell which parts changed and in
 * which order.
 */
public abstract class ModelItem extends com.selnotia.util.AbstractArray implements Instantiable, Tagged {
	private final Object owner;
	private LinkedHashMap<Tag, Integer> changes = new LinkedHashMap<Tag, Integer>();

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
		super.copy(source, copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		copy((Constant) source, copyInfo);
	}

	/** 0 when target is an item of the same kind with the same changes recorded, else 1. */
	public int compare(Constant target, CopyInfo copyInfo) {
		return target != null && target.getClass() == getClass() && ((ModelItem) target).changes.keySet().equals(changes.keySet()) ? 0 : 1;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + changes.keySet();
	}
}
