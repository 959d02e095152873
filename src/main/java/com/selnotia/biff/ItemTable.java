package com.selnotia.biff;

import com.selnotia.util.Constraint;

import java.util.ArrayList;

/**
 * The shared parts of a book's cell formats (styles, borders, pictures), each kept once.
 */
public class ItemTable {
	private final ArrayList<Object> items = new ArrayList<Object>();

	public int size() {
		return items.size();
	}

	public Object get(int i) {
		return items.get(i);
	}

	/** The item of this table equal to item; item itself, added, when there is none. */
	public Object intern(Object item) {
		if (item == null)
			return null;
		for (Object o : items)
			if (o == item || (o instanceof Constraint && item instanceof Constraint
					? ((Constraint) o).equals((Constraint) item) : o.equals(item)))
				return o;
		items.add(item);
		return item;
	}

	/**
	 * The item of this table standing for item of the source table: an equal one, or a copy
	 * added for the copy operation.
	 */
	public Object importFrom(ItemTable source, Object item, CopyContext context) {
		if (item == null || source == this)
			return item;
		Object copy = item instanceof Constraint ? ((Constraint) item).clone(context) : item;
		return intern(copy);
	}
}
