package com.selnotia.core;

import java.util.ArrayList;

/**
 * Objects kept for reuse: taken and given back.
 */
public class Pool {

	private final ArrayList items = new ArrayList();

	public synchronized Object take() {
		int n = items.size();
		return n > 0 ? items.remove(n - 1) : null;
	}

	public synchronized void give(Object item) {
		items.add(item);
	}
}
