package com.selnotia.util;

import java.util.IdentityHashMap;

/**
 * Describes one copy operation to the objects that take part in it: its id, how deep it goes,
 * what it carries (formulas, values) and how array elements are mapped to their copies. Each
 * instance gets its own id, so objects can tell whether they were already prepared for it.
 * While an operation runs it keeps a record of the copies made, so that an object met again
 * (a parent copied by its children, a child by its parent) stands for one copy only.
 */
public class CopyInfo {

	/** Children are copied too, not shared. */
	public static final int DEEP = 0x0001;
	/** Children are shared with the source. */
	public static final int SHALLOW = 0x0002;
	/** Formulas are copied. */
	public static final int FORMULAS = 0x0004;
	/** Values only are copied. */
	public static final int VALUES = 0x0008;
	/** Plain copy: nothing is adjusted to a new place. */
	public static final int PLAIN = 0x0010;
	/** The copy goes into existing targets. */
	public static final int COPY_TO = 0x0020;
	/** Elements keep their indices. */
	public static final int KEEP_INDICES = 0x0040;
	/** Elements were prepared before the copy. */
	public static final int PREPARED = 0x0080;
	/** An empty source leaves the target as it is. */
	public static final int PRESERVE_ON_EMPTY = 0x0100;
	/** The copy shares its source's state. */
	public static final int SHARED = 0x0200;
	/** Source and target are in the same context. */
	public static final int SAME_CONTEXT = 0x0400;
	/** Existing objects are reused. */
	public static final int REUSING = 0x0800;
	/** The copy is a backup, for undo. */
	public static final int BACKING_UP = 0x1000;
	/** The copy collects the state of a working set, to put it back later. */
	public static final int COLLECTING = 0x2000;
	/** The copy puts back state collected before. */
	public static final int RESTORING = 0x4000;

	private static int lastId;

	private final int id;
	protected int flags;
	/** The copies made in the running operation, by source; null while none is made. */
	private IdentityHashMap<Object, Object> copies;
	/** How many copies of objects run inside each other. */
	private int depth;

	public CopyInfo() {
		this(DEEP);
	}

	public CopyInfo(int flags) {
		synchronized (CopyInfo.class) {
			this.id = ++lastId;
		}
		this.flags = flags;
	}

	public final int getId() {
		return id;
	}

	public final int getFlags() {
		return flags;
	}

	public final void setFlags(int flags) {
		this.flags = flags;
	}

	protected final boolean has(int flag) {
		return (flags & flag) != 0;
	}

	public boolean isDeep() {
		return has(DEEP);
	}

	public boolean isShallow() {
		return has(SHALLOW) || !has(DEEP);
	}

	public boolean isFormulaKind() {
		return has(FORMULAS);
	}

	public boolean isValueKind() {
		return has(VALUES);
	}

	public boolean isPlainCopy() {
		return has(PLAIN);
	}

	public boolean isCopyTo() {
		return has(COPY_TO);
	}

	public boolean keepsIndices() {
		return has(KEEP_INDICES);
	}

	public boolean isPrepared() {
		return has(PREPARED);
	}

	public boolean preserveOnEmpty() {
		return has(PRESERVE_ON_EMPTY);
	}

	public boolean isShared() {
		return has(SHARED);
	}

	public boolean isSameContext() {
		return has(SAME_CONTEXT);
	}

	public boolean isReusing() {
		return has(REUSING);
	}

	public boolean isCollecting() {
		return has(COLLECTING);
	}

	public boolean isRestoring() {
		return has(RESTORING);
	}

	public boolean isBackingUp() {
		return has(BACKING_UP);
	}

	/** The copy of an object begins; the outermost begins the operation. */
	public void begin() {
		depth++;
	}

	/** The copy of an object ends; with the outermost the record of the operation goes. */
	public void end() {
		if (depth > 0 && --depth == 0)
			copies = null;
	}

	/** The copy made of source in the running operation, or null. */
	public Object getCopied(Object source) {
		return copies != null ? copies.get(source) : null;
	}

	/** copy stands for source in the rest of the running operation; outside one nothing is kept. */
	public void setCopied(Object source, Object copy) {
		if (depth == 0 || source == null)
			return;
		if (copies == null)
			copies = new IdentityHashMap<Object, Object>();
		copies.put(source, copy);
	}
}
