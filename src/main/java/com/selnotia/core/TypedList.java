package com.selnotia.core;


/**
 * A list of objects of one class.
 */
public class TypedList extends com.selnotia.util.TypedList {

	public TypedList(Class memberClass) {
		super(memberClass);
	}

	public Object get(int index) {
		return getAt(index);
	}

	/** Takes member out of the list. */
	public void remove(Object member) {
		int i = indexOf(member);
		if (i >= 0)
			removeRange(i, 1);
	}
}
