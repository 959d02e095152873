package com.selnotia.sheet;

import com.selnotia.util.ObjectList;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The defined names of a workbook, in the order the book and its files number them; each name
 * knows its position (BookName.getIndex).
 */
public class NameList extends ObjectList {

	public NameList(int limit) {
		super(DefinedName.class, limit);
	}

	/** Drops the names from start on that were marked unused; the others keep their order. */
	@Override
	public void compact(int start) {
		int to = start;
		int n = size();
		for (int i = start; i < n; i++) {
			DefinedName name = (DefinedName) get(i);
			if (name != null && name.isUsed())
				set(to++, name);
		}
		if (to < n)
			remove(to, n - to);
	}

	/** Orders the names; nulls go last. */
	public void sort(Comparator<Object> order) {
		Object[] names = toArray();
		Arrays.sort(names, (a, b) -> a == null ? (b == null ? 0 : 1) : b == null ? -1 : order.compare(a, b));
		for (int i = 0; i < names.length; i++)
			set(i, names[i]);
	}

	/** Gives every name its position after a change of the list. */
	public void finishCompact() {
		for (int i = 0; i < size(); i++) {
			DefinedName name = (DefinedName) get(i);
			if (name != null)
				name.setIndex(i);
		}
	}
}
