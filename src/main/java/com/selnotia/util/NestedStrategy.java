package com.selnotia.util;

/**
 * Array strategy for arrays that own their elements: a copy for a clone holds clones of the
 * elements, not the elements themselves.
 */
public class NestedStrategy extends ResizableArray.DefaultArrayStrategy {

	@Override
	public ResizableArray.ArrayStrategy forClone() {
		return this;
	}

	/**
	 * Each element that is a Constraint is cloned for the copy operation; others are shared.
	 */
	@Override
	public void copyReverse(Object[] fromArray, Object[] toArray, int count, ResizableArray source, int index, CopyInfo copyInfo) {
		for (int i = 0; i < count; i++) {
			Object element = fromArray[i];
			toArray[i] = element instanceof Constraint ? ((Constraint) element).clone(copyInfo) : element;
		}
	}
}
