package com.selnotia.draw;

import java.util.ArrayList;
import java.util.List;

/**
 * The drawn objects of a sheet found in a range of cells, walked with a cursor; remove takes the
 * current one out of the objects found, not out of the sheet.
 */
public class ShapeIndex {

	public static class Cursor {
		private final List<Object> found;
		private int next;

		public Cursor(List<Object> found) {
			this.found = new ArrayList<Object>(found);
		}

		public boolean hasNext() {
			return next < found.size();
		}

		public Object next() {
			return found.get(next++);
		}

		public void remove() {
			found.remove(--next);
		}

		/** Ends the walk: the objects found are let go. */
		public void close() {
			found.clear();
			next = 0;
		}
	}
}
