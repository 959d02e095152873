package com.selnotia.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iteration helpers.
 */
public class Iterators {

	/** Tells which elements an iteration keeps. */
	public interface Filter {
		boolean accept(Object element);
	}

	/** The elements of source that filter accepts. */
	public static Iterator filter(final Iterable source, final Filter filter) {
		final Iterator it = source.iterator();
		return new Iterator() {
			private Object next;
			private boolean ready;

			public boolean hasNext() {
				while (!ready && it.hasNext()) {
					Object o = it.next();
					if (filter.accept(o)) {
						next = o;
						ready = true;
					}
				}
				return ready;
			}

			public Object next() {
				if (!hasNext())
					throw new NoSuchElementException();
				ready = false;
				return next;
			}
		};
	}
}
