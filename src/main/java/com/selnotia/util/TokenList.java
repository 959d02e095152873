package com.selnotia.util;

import java.util.ArrayList;

/**
 * The patterns or names a text is read with. finish puts them in reading order: the most specific
 * first, as their compare tells.
 */
public class TokenList {

	private final ArrayList items = new ArrayList();

	public void add(Constraint item) {
		items.add(item);
	}

	public int count() {
		return items.size();
	}

	public Constraint item(int index) {
		return (Constraint) items.get(index);
	}

	public void finish() {
		items.sort((a, b) -> ((Constraint) a).compare((Constraint) b));
	}
}
