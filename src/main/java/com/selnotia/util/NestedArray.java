package com.selnotia.util;

/**
 * A growable array that owns its elements: a clone of the array holds clones of the elements.
 * Member classes that name no strategy of their own get a NestedStrategy.
 */
public class NestedArray extends ResizableArray {

	private static final NestedStrategy nestedStrategy = new NestedStrategy();

	private static ArrayStrategy nestedStrategyFor(Class memberClass) {
		ArrayStrategy strategy = strategyFor(memberClass);
		if (strategy.getClass() == IndexElement.ElementStrategy.class)
			return new ElementsStrategy();
		return strategy.getClass() == DefaultArrayStrategy.class ? nestedStrategy : strategy;
	}

	/**
	 * The strategy of index elements, which copies them by their indices only in an IndexArray;
	 * in a plain nested array, such as a list of filters, each element is cloned for the copy.
	 */
	private static class ElementsStrategy extends IndexElement.ElementStrategy {

		@Override
		public ArrayStrategy forClone() {
			return new ElementsStrategy();
		}

		@Override
		public void copyElements(Object[] src, Object[] dest, int length, ResizableArray a, int offset, CopyInfo t) {
			if (a instanceof IndexArray)
				super.copyElements(src, dest, length, a, offset, t);
			else
				System.arraycopy(src, 0, dest, 0, length);
		}

		@Override
		public void copyReverse(Object[] src, Object[] dest, int length, ResizableArray a, int offset, CopyInfo t) {
			if (a instanceof IndexArray) {
				super.copyReverse(src, dest, length, a, offset, t);
				return;
			}
			for (int i = 0; i < length; i++)
				dest[i] = src[i] instanceof Constraint ? ((Constraint) src[i]).clone(t) : src[i];
		}
	}

	public NestedArray(Class memberClass) {
		super(memberClass, nestedStrategyFor(memberClass));
	}

	public NestedArray(Class memberClass, int initialSize) {
		super(memberClass, initialSize, nestedStrategyFor(memberClass));
	}

	public NestedArray(Class memberClass, int initialSize, NestedOptions options) {
		super(memberClass, initialSize, options);
	}

	public NestedArray(Class memberClass, NestedOptions options) {
		super(memberClass, options);
	}

	protected NestedArray(Class memberClass, int initialSize, ArrayStrategy strategy) {
		super(memberClass, initialSize, strategy);
	}

	protected NestedArray(NestedArray source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/** The member at index; null past the end (as getOrCreate callers read it). */
	public Object get(int index) {
		return getOrNull(index);
	}

	public Object getItem(int index) {
		return getAt(index);
	}

	public int getCount() {
		return size();
	}

	public void set(int index, Object member) {
		putAt(index, member);
	}

	public void remove(int index, int count) {
		removeRange(index, count);
	}

	/**
	 * Sets the size; exact also fits the backing array to it.
	 */
	public void setSize(int newSize, boolean exact) {
		ensureCapacity(newSize, exact);
	}

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		return new NestedArray(getElementType());
	}

	/**
	 * A clone of this array for the copy operation.
	 */
	protected CopyTarget _clone(CopyInfo copyInfo) {
		return (CopyTarget) clone(copyInfo);
	}

	/**
	 * Copies the elements of this array into to, another array.
	 */
	protected void copyInto(CopyTarget to, CopyInfo copyInfo, boolean forCopy) {
		((ResizableArray) to).copyInto((Constraint) this, copyInfo, forCopy);
	}

	/**
	 * Assigns the elements of this array to target, another array.
	 */
	public void assign(CopyTarget target, CopyInfo copyInfo) {
		((ResizableArray) target).assignFrom(this, copyInfo);
	}

	/**
	 * The element is no longer used by this array: its slot is cleared.
	 */
	protected void markUnused(CopyTarget element) {
		int index = indexOf(element);
		if (index >= 0)
			clearAt(index);
	}

	/**
	 * Called with each new backing array.
	 */
	protected void setArray(Object[] array) {
		super.setElements(array);
	}

	@Override
	protected void setElements(Object[] array) {
		setArray(array);
	}
}
