package com.selnotia.base;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.ResizableArray;

/**
 * How the members of an array are copied when the array is.
 */
public final class ArrayCopying {

	private ArrayCopying() {
	}

	/**
	 * The copier of the members of one kind of array: it is given the count of members to copy
	 * and the array they come from.
	 */
	public abstract static class ElementCopier extends ResizableArray.DefaultArrayStrategy {

		/** Copies count members of source into target. */
		public abstract void copyElements(Object[] source, Object[] target, int count, ArrayOwner owner, int start,
				CopyInfo copyInfo);

		@Override
		public void copyElements(Object[] fromArray, Object[] toArray, int count, final ResizableArray sourceArrayLike,
				int index, CopyInfo copyInfo) {
			copyElements(fromArray, toArray, count, new ArrayOwner() {
				public ResizableArray getArray() {
					return sourceArrayLike;
				}
			}, index, copyInfo);
		}
	}
}
