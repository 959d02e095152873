package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * The base of the objects a book copy copies as nodes: a new node comes from createNode, and the
 * source fills it with copyTo. As a copyable it copies the same way for any copy operation.
 */
public abstract class CopyNode extends AbstractArray implements CopyItem {

	protected CopyNode() {
	}

	protected CopyNode(CopyNode clone, CopyContext context) {
		super(clone, context);
	}

	/** 0 for the same node, anything else otherwise. */
	public abstract int compare(Copyable other);

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		return createNode(context(copyInfo));
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source != this && source instanceof CopyItem)
			((CopyItem) source).copyTo(this, context(copyInfo));
	}

	private static CopyContext context(CopyInfo copyInfo) {
		return copyInfo instanceof CopyContext ? (CopyContext) copyInfo : new CopyContext();
	}
}
