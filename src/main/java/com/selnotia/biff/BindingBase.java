package com.selnotia.biff;

import com.selnotia.util.CopyInfo;

/**
 * Something bound to the cells of a sheet that is told when they change: its flags say which
 * changes it wants, and a copy of its sheet gives the binding of the copy (resolve).
 */
public abstract class BindingBase {

	protected int flags;

	protected BindingBase(int flags) {
		this.flags = flags;
	}

	public int getFlags() {
		return flags;
	}

	/** True when the binding wants the changes of any kind in f. */
	public boolean hasFlag(short f) {
		return (flags & f) != 0;
	}

	/** The binding that stands for this one in the copy the copy operation makes. */
	public abstract BindingBase resolve(CopyInfo copyInfo);
}
