package com.selnotia.util;

import com.selnotia.biff.CopyContext;

import java.util.Arrays;

/**
 * A list of a book's or a sheet's objects. Equal objects can be interned to share one entry, and
 * entries that implement IndexElement can be marked unused and compacted away.
 */
public class ObjectList extends NestedArray {

	/** The list takes no changes while set. */
	public boolean locked;
	private final int limit;

	public ObjectList() {
		this(Object.class);
	}

	public ObjectList(Class memberClass) {
		this(memberClass, Integer.MAX_VALUE);
	}

	/** A list of at most limit entries, by which interned entries are told apart. */
	public ObjectList(Class memberClass, int limit) {
		super(memberClass);
		this.limit = limit;
	}

	public ObjectList(Class memberClass, ResizableArray.ArrayStrategy strategy) {
		super(memberClass, 0, strategy);
		this.limit = Integer.MAX_VALUE;
	}

	public void put(int index, Object member) {
		putAt(index, member);
	}

	public void remove(Object member) {
		int i = indexOf(member);
		if (i >= 0)
			removeRange(i, 1);
	}

	/** The entries as they are now; changes to the list do not disturb an iteration. */
	public Iterable iterable() {
		return Arrays.asList(toArray());
	}

	/**
	 * The entry equal to member, which is added when the list has none. When the list is full the
	 * first entry is returned.
	 */
	public Object intern(Object member) {
		for (int i = 0, n = size(); i < n; i++) {
			Object e = getAt(i);
			if (e != null && e.equals(member))
				return e;
		}
		if (size() >= limit)
			return size() > 0 ? getAt(0) : member;
		append(member);
		return member;
	}

	/** Marks the entries from start unused; using them marks them used again. */
	public void markUnused(int start) {
		for (int i = start, n = size(); i < n; i++) {
			Object e = getAt(i);
			if (e instanceof IndexElement)
				((IndexElement) e).setUnusedIndexFlag();
		}
	}

	public boolean hasUnused(int start) {
		for (int i = start, n = size(); i < n; i++)
			if (isUnused(getAt(i)))
				return true;
		return false;
	}

	private static boolean isUnused(Object e) {
		return e instanceof IndexElement && ((IndexElement) e).isUnusedIndexFlag();
	}

	/** Drops the unused entries from start; the others keep their order. */
	public void compact(int start) {
		int to = start;
		int n = size();
		for (int i = start; i < n; i++) {
			Object e = getAt(i);
			if (!isUnused(e))
				setRaw(to++, e);
		}
		if (to < n)
			removeRange(to, n - to);
	}

	/** Takes over the entries of source, as copies for the copy operation. */
	public void copyItems(ObjectList source, CopyInfo copyInfo) {
		copy(source, copyInfo);
	}

	public void copyFrom(ObjectList source, CopyContext context) {
		copy(source, context);
	}
}
