package com.selnotia.util;

/**
 * A list of objects of one class, whose subclasses are told of each new backing array (so they
 * may keep a typed reference to it and give their own typed get).
 */
public class TypedList extends ResizableArray {

	/** The backing array as last given. */
	protected Object[] array;

	public TypedList(Class memberClass) {
		super(memberClass);
	}

	public void set(int index, Object member) {
		putAt(index, member);
	}

	public void remove(int index, int count) {
		removeRange(index, count);
	}

	@Override
	protected void setElements(Object[] array) {
		super.setElements(array);
		onArrayChanged(array);
	}

	/** The list has a new backing array. */
	protected void onArrayChanged(Object[] array) {
		this.array = array;
	}
}
