package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopySource;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyableObject;

/**
 * A record of a book's table (the properties of a shape): it is compared with and copied from
 * another through a copy context, and marked while some object of the book uses it.
 */
public abstract class Record extends CopyableObject implements CopySource, SharedObject {
	private boolean used;

	protected Record() {
	}

	/** A new record of this kind for the copy in context. */
	public abstract CopyableObject createCopy(CopyContext context);

	/** 0 when the record is equal to other (across books, as the context maps it), else 1. */
	public abstract int compare(CopySource other, CopyContext context);

	/** Takes the state of source, translated through the context. */
	public abstract void copyFrom(CopySource source, CopyContext context);

	@Override
	public Copyable2 createCopy(CopyInfo copyInfo) {
		return createCopy(context(copyInfo));
	}

	@Override
	public void copyFrom(Constraint source, CopyInfo copyInfo) {
		copyFrom((CopySource) source, context(copyInfo));
	}

	/** A copy of the record for the context. */
	public Record copy(CopyContext context) {
		Record copy = (Record) createCopy(context);
		copy.copyFrom((CopySource) this, context);
		return copy;
	}

	/** Marks the record as used by an object of the book, so that it is written. */
	public void setUsedIndexFlag() {
		used = true;
	}

	public boolean isUsedIndexFlag() {
		return used;
	}

	private static CopyContext context(CopyInfo info) {
		return info instanceof CopyContext ? (CopyContext) info : new CopyContext();
	}
}
