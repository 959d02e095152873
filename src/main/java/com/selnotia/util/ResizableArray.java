/*
 * Implements a growable array of object references whose backing array keeps a fixed component
 * type and whose logical size is tracked apart from its capacity. append, putAt, makeRoom and
 * reserve all go through ensureCapacity, which also sets the size, and capacity grows in steps
 * chosen by growthIncrement. Copying between arrays is handed to an ArrayStrategy looked up per
 * member class. A per-thread StrategyCache first checks its own map, then a shared one under a
 * lock, and otherwise resolves the strategy by reflection and records it in both maps. Slots that
 * removal or truncation drop from the size are nulled.
 */
package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ResizableArray extends AbstractArray implements ArrayLike {
	
	/**
	 * Walks elements from index 0 and treats the first null it meets as the end, so a null slot
	 * stops iteration even when later slots are filled. next reads one step ahead into nextItem.
	 */
	protected class ElementIterator implements Iterator {
		
		private Object nextItem;
		private Object current;
		private int index;
		
		public void reset() {
			nextItem = getOrNull(index = 0);
			current = null;
		}
		
		public Object next() {
			current = nextItem;
			if (current == null)
				throw new NoSuchElementException();
			else {
				nextItem = getOrNull(++index);
				return current;
			}
		}
		
		public boolean hasNext() {
			return nextItem != null;
		}
		
		/**
		 * Removes the first slot holding the same reference as current and steps index back, so
		 * the look-ahead already fetched stays in line with the shifted elements.
		 */
		public void remove() {
			if (current == null)
				throw new IllegalStateException();
			else {
				removeElement(current);
				--index;
			}
		}
		
		protected ElementIterator() {
			reset();
		}		
	}
	
	/**
	 * Per-member-class copying policy: forClone gives the strategy a new array keeps, sizeFor
	 * picks the target size, copyReverse serves copy and copyElements serves assignFrom.
	 */
	public static interface ArrayStrategy {
		ArrayStrategy forClone();
		int sizeFor(int sourceSize, int targetSize, CopyInfo copyInfo);
		void copyReverse(Object[] fromArray, Object[] toArray, int count, ResizableArray sourceArrayLike, int index, CopyInfo copyInfo);
		void copyElements(Object[] fromArray, Object[] toArray, int count, ResizableArray sourceArrayLike, int index, CopyInfo copyInfo);
	}
	
	public static class DefaultArrayStrategy implements ArrayStrategy {

		private static Class[] NO_CLASSES = new Class[0];
		
		/**
		 * Holds no state, so the same instance serves every array that gets it.
		 */
		public ArrayStrategy forClone() { 
			return this;
		}	
		
		public int sizeFor(int sourceSize, int targetSize, CopyInfo copyInfo) { 
			return sourceSize;
		}
		
		/**
		 * The array does not own its elements: the copy refers to the same ones, or to the copies
		 * that stand for them in the copy operation.
		 */
		public void copyReverse(Object[] fromArray, Object[] toArray, int count, ResizableArray sourceArrayLike, int index, CopyInfo copyInfo) { 
			for (int i = count; --i >= 0;) {
				// A copy registered in copyInfo for an element replaces it; otherwise the same
				// reference is kept. The loop runs from the last index down.
				Object copied = copyInfo != null && fromArray[i] != null ? copyInfo.getCopied(fromArray[i]) : null;
				toArray[i] = copied != null ? copied : fromArray[i];
			}
		}
		
		/**
		 * Plain reference copy; copyInfo is not consulted.
		 */
		public void copyElements(Object[] fromArray, Object[] toArray, int count, ResizableArray sourceArrayLike, int index, CopyInfo copyInfo) {
			System.arraycopy(fromArray, 0, toArray, 0, count);
		}
	}
	
	/**
	 * Two-level cache of strategies by member class. shared holds the global map, and each thread,
	 * or each pool entry, starts with a snapshot of it.
	 */
	private static class StrategyCache {
		
		static StrategyCache shared = new StrategyCache();
		
		static ObjectPool pool = new ObjectPool() {
			@Override
			protected synchronized Object create(CacheOwner cacheOwner) {
				return new StrategyCache(shared);
			}
		};
		
		static ThreadLocal threadLocal = new ThreadLocal() {
			@Override
			protected synchronized Object initialValue() {
				return new StrategyCache(shared);
			}
		};
		
		final HashMap strategies = new HashMap();
		
		private final DefaultArrayStrategy defaultStrategy;
		
		/**
		 * A null member class gets the default strategy. On a miss in this cache's map, the shared
		 * map is checked under its lock before any reflection, so a class is resolved once and
		 * then copied into each cache that asks for it.
		 */
		ArrayStrategy strategyFor(Class memberClass) {
			if (memberClass == null)
				return defaultStrategy;
			try {
				Object strategy = strategies.get(memberClass);
				if (strategy == null) {
					// Java monitors are reentrant, so the recursive strategyFor calls below can
					// take this lock again while holding it.
					synchronized (shared) {
						if (this != shared) {
							strategy = shared.strategies.get(memberClass);
						}
						if (strategy == null) {
							// A public field named s_arrayStrategy counts only when this very
							// class declares it; one inherited from a supertype is skipped here
							// and found through that supertype instead.
							Field[] fields = memberClass.getFields();
							for (int i=0; i<fields.length && strategy == null; ++i) {
								Field field = fields[i];
								if (field.getName().equals("s_arrayStrategy")) {
									Class owner = field.getDeclaringClass();
									if (owner == memberClass)
										strategy = field.get(null);
								}
							}
							if (strategy == null) {
								Class chosenMemberClass = null;
								Class[] ifaces = memberClass.getInterfaces();
								// An index equal to the interface count stands for the superclass,
								// so the superclass is tried first and then the interfaces from
								// last to first.
								for (int i=ifaces.length; i>=0; --i) {
									Class baseClass = (i>=ifaces.length) ? memberClass.getSuperclass() : ifaces[i];
									if (baseClass != null) {
										ArrayStrategy candidate = strategyFor(baseClass);
										if (candidate != defaultStrategy) {
											// Candidates are ranked by the class that declares the
											// strategy's class. A candidate declared in a subtype
											// of the current choice replaces it, one declared in a
											// supertype is passed over, and unrelated ones make
											// the choice ambiguous.
											Class candidateMemberClass = candidate.getClass().getDeclaringClass();
											if (strategy == null || chosenMemberClass.isAssignableFrom(candidateMemberClass)) {
												strategy = candidate;
												chosenMemberClass = candidateMemberClass;
											}
											else if (candidateMemberClass.isAssignableFrom(chosenMemberClass)) {
												// the strategy already chosen is the more specific one
											}
											else {
												throw new InstantiationException("Ambiguous Strategy implementations for "+memberClass.getName()+"  (Inherits from both "+candidateMemberClass.getName()+" and "+chosenMemberClass.getName()+")");
											}
										}
									}
								}
								if (strategy == null)
									strategy = defaultStrategy;
							}
							// The result, the default included, goes into the shared map and into
							// this one, so later lookups skip reflection.
							shared.strategies.put(memberClass, strategy);
						}
						strategies.put(memberClass, strategy);
					}
				}
				return (ArrayStrategy)strategy;
			}
			catch (InstantiationException e) {
				throw new UndeclaredThrowableException(e);
			}
			catch (IllegalAccessException e) {
				throw new UndeclaredThrowableException(e);
			}
		}
		
		StrategyCache() {
			defaultStrategy = new DefaultArrayStrategy();
		}
		
		/**
		 * Shares the source's default strategy object, so the identity test against
		 * defaultStrategy also holds for results copied from the shared map.
		 */
		StrategyCache(final StrategyCache src) {
			synchronized (src) {
				strategies.putAll(src.strategies);
			}
			defaultStrategy = src.defaultStrategy;
		}
	}
	
	/**
	 * Set once, from forClone of the strategy passed in or of the source array's strategy.
	 */
	private final ArrayStrategy strategy;
	
	public ResizableArray(Class memberClass) {
		this(memberClass, strategyFor(memberClass));
	}
			
	/**
	 * Takes forClone of the source strategy, and allocate then leaves this array empty with the
	 * source's component type.
	 */
	public ResizableArray(ResizableArray src, CopyInfo copyInfo) {
		super(src, copyInfo);
		strategy = src.strategy.forClone();
		allocate(src.elements.getClass().getComponentType(), 0);
	}

	public ResizableArray(Class memberClass, int initialSize) {
		this(memberClass, initialSize, strategyFor(memberClass), false);
	}
	
	public ResizableArray(Class memberClass, int initialSize, boolean assumeSize) {
		this(memberClass, initialSize, strategyFor(memberClass), assumeSize);
	}
	
	public ResizableArray(Class memberClass, ArrayStrategy strategy) {
		this(memberClass, 0, strategy);
	}
	
	public ResizableArray(Class memberClass, int initialSize, ArrayStrategy strategy) {
		this(memberClass, initialSize, strategy, false);
	}
	
	/**
	 * allocate rounds the capacity up to at least one growth step: initialSize 2 gives capacity 4,
	 * 10 gives 10 and 0 gives 0. With assumeSize the size equals initialSize and every slot is
	 * null; otherwise the size starts at 0.
	 */
	public ResizableArray(Class memberClass, int initialSize, ArrayStrategy strategy, boolean assumeSize) {
		this.strategy = strategy.forClone();
		allocate(memberClass, initialSize);
		setSize(assumeSize ? initialSize : 0);
	}
	
	protected static ArrayStrategy strategyFor(Class memberClass) {
		// Uses the calling thread's cache, which is seeded from the shared cache on first use.
		StrategyCache cache = (StrategyCache)StrategyCache.threadLocal.get();
		return cache.strategyFor(memberClass);
	}
	
	protected final ArrayStrategy getStrategy() {
		return strategy;
	}
	
	/**
	 * Its length is the capacity, and its runtime component type fixes what newArray and toArray
	 * create.
	 */
	protected Object[] elements;
	
	public Object[] getElements() {
		return elements;
	}
	
	/**
	 * Logical element count; the capacity is elements.length.
	 */
	private int size;
	
	public Object[] toArray() {
		final Object[] newElems = (Object[])Array.newInstance(elements.getClass().getComponentType(), size);
		System.arraycopy(elements, 0, newElems, 0, size);
		return newElems;
	}
	
	/**
	 * ensureCapacity both grows the array when needed and sets the size to index+1, so no separate
	 * size update follows.
	 */
	public int append(final Object member) {
		final int index = size;
		ensureCapacity(index+1, false);
		elements[index] = member;
		return index;
	}
	
	public boolean isBounded() { return false; }
	
	/**
	 * makeRoom shifts the tail right by one when index is inside the size, or extends the size to
	 * index+1 when it is not.
	 */
	public void insertAt(final Object member, final int index) {
		makeRoom(index, 1);
		elements[index] = member;
	}
	
	public void clearAt(final int index) {
		if (index < size)
			elements[index] = null;
	}
	/**
	 * Clamps to the capacity rather than the size, so it can null slots past the size.
	 */
	public void clearRange(final int index, int count) {
		int i = Math.min(index, elements.length);
		Arrays.fill(elements, i, Math.min(i + count, elements.length), null);
	}
	
	/**
	 * Also swaps in a zero-length array of the same component type, dropping the old capacity;
	 * reset instead keeps it.
	 */
	public void clear() {
		setSize(0);
		if (elements.length > 0)
			setElements(newArray(0));
	}
	
	public void reset() {
		if (elements != null)
			Arrays.fill(elements, null);
		setSize(0);
	}
	
	public Copyable newInstance(CopyInfo copyInfo) {
		return new ResizableArray(getElementType());
	}
	
	public Copyable createEmpty(CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}
	
	public void unsupportedCopy(Constraint src, CopyInfo copyInfo) {
		throw new UnsupportedOperationException();
	}
	
	public boolean containsRef(final Object member) {
		for (int i=0; i<size; ++i)
			if (member == elements[i])
				return true;
		return false;
	}
	
	/**
	 * The strategy picks the target size, and the number of elements copied is the smaller of the
	 * two sizes. The index passed is that new size. The default strategy takes the source size.
	 */
	protected void copyInto(final Constraint src, final CopyInfo copyInfo, boolean forClone) {
		final ResizableArray array = (ResizableArray)src;
		// An empty source clears this array unless copyInfo asks to keep the contents; copyInfo
		// must be non-null here.
		if (array.size == 0 && !copyInfo.preserveOnEmpty())
			clear();
		else {
			// ensureCapacity sets this array's size to the strategy's value, so the min below
			// counts the slots both arrays hold. E.g. with the default strategy, a 3-element
			// source copied into a 7-element target sets size 3, nulls slots 3 to 6 and copies 3
			// elements.
			ensureCapacity(strategy.sizeFor(array.size, size, copyInfo), false);
			if (forClone)
				strategy.copyReverse(array.elements, elements, Math.min(size, array.size), array, size, copyInfo);
			else
				strategy.copyElements(array.elements, elements, Math.min(size, array.size), array, size, copyInfo);
		}
	}
	
	public final void copy(final Constraint src, final CopyInfo copyInfo) {
		copyInto(src, copyInfo, true);
	}
	
	public final void assignFrom(final Constraint src, final CopyInfo copyInfo) {
		copyInto(src, copyInfo, false);
	}
	
	public final Constraint duplicate(CopyInfo copyInfo) {
		// Goes through assignFrom and therefore copyElements, while copy uses copyReverse.
		ResizableArray copy = (ResizableArray)newInstance(copyInfo);
		copy.assignFrom(this, copyInfo);
		return copy;
	}
	
	/**
	 * Ignores the strategy and copyInfo: sizes this array to the source's size and copies that
	 * many references.
	 */
	public void copyFrom(final Constraint src, final CopyInfo copyInfo) {
		final ResizableArray array = (ResizableArray)src;
		ensureCapacity(array.size(), false);
		System.arraycopy(array.elements, 0, elements, 0, size());
	}
	
	public final Constraint copyOf(final CopyInfo copyInfo) {
		ResizableArray clone = (ResizableArray)newInstance(copyInfo);
		clone.copyFrom(this, copyInfo);
		return clone;
	}
	
	/**
	 * Shifts the tail left over the removed slots, then nulls the vacated end. E.g. size 5, index
	 * 1 and count 2 move slots 3 and 4 to 1 and 2, null slots 3 and 4 and leave size 3. Expects
	 * index + deleteCount to be within the size.
	 */
	public void removeRange(final int index, final int deleteCount) {
		int returnCount = size - deleteCount;
		for (int i = index + deleteCount; i<size; ++i)
			elements[i - deleteCount] = elements[i];
		while (returnCount < size)
			elements[returnCount++] = null;
		setSize(size - deleteCount);
	}
	
	/**
	 * Compares by identity, as containsRef does; a null member returns -1 even when null slots
	 * exist.
	 */
	public int indexOf(final Object member) {
		if (member != null) {
			for (int i = 0; i < size; i++)
				if (member == elements[i])
					return i;
		}
		return -1;
	}
	
	public Class getElementType() {
		return elements.getClass().getComponentType();
	}

	/**
	 * Returns size - 1 when every slot is null and -1 only when empty, so callers should check the
	 * element at the result.
	 */
	public int firstNonNullIndex() {
		int i = -1;
		while (i + 1 < size) {
			if (elements[++i] != null)
				break;
		}
		return i;
	}

	/**
	 * An index at or past the size gives null instead of an exception.
	 */
	public final Object getOrNull(final int index) {
		return (index < size ? elements[index] : null);
	}

	/**
	 * Checked only against the capacity, not the size.
	 */
	public final Object getAt(final int index) { return elements[index]; }
	
	public final int size() { return size; }
	
	/**
	 * Only grows the size; a smaller newSize leaves the array unchanged.
	 */
	public void ensureSize(final int newSize) {
		if (newSize > size)
			ensureCapacity(newSize, false);
	}
	
	/**
	 * Inside the size, the tail from index moves right by newCount, leaving newCount null slots at
	 * index. At or past the size, the size is extended to index + newCount.
	 */
	public void makeRoom(final int index, final int newCount) {
		if (index < size)
			moveRange(index, index + newCount, size - index);
		else
			ensureCapacity(index + newCount, false);
	}
	
	public final boolean isEmpty() { return size == 0; }
	
	public void moveRange(final int fromIndex, final int toIndex, final int requestedCount) {
		// Counts only elements that exist from fromIndex onward, and never goes below 0.
		final int moveCount = Math.max(0, Math.min(requestedCount, size - fromIndex));

		// A forward move first grows the size so the moved block fits; a backward move does not
		// reduce the size.
		if (fromIndex < toIndex)
			ensureSize(toIndex + moveCount);
		
		// System.arraycopy copies correctly even when the source and destination ranges overlap.
		if (fromIndex < size)
			System.arraycopy(elements, fromIndex, elements, toIndex, moveCount);
		
		// Nulls the slots left behind. Forward: the start of the old range up to the gap; e.g.
		// size 5 and moveRange(1, 3, 4) grow to 7, copy slots 1 to 4 into 3 to 6 and null 1 and 2.
		// Backward and overlapping: the tail past the new block; e.g. size 6 and moveRange(2, 1,
		// 4) null slot 5. Backward and disjoint: the whole old range.
		if (fromIndex < toIndex)
			clearRange(fromIndex, Math.min(moveCount, toIndex - fromIndex));
		
		else
		if (fromIndex < toIndex + moveCount)
			clearRange(toIndex + moveCount, fromIndex - toIndex);
		
		else 
			clearRange(fromIndex, moveCount);
	}
	
	/**
	 * Requires a non-empty array; the vacated slot is nulled.
	 */
	public Object removeLast() {
		Object removee = elements[--size];
		elements[size] = null;
		return removee;
	}
	
	/**
	 * Replaces the backing array outright, dropping any elements, and resets the size to 0.
	 * computeCapacity measures against the current array, so the new capacity is never below the
	 * old one.
	 */
	public void allocate(Class memberClass, int initialCapacity) {
		setElements(createArray(memberClass, computeCapacity(initialCapacity, false)));
		setSize(0);
	}
	
	/**
	 * Nulls the live slots; ensureCapacity then sets the size to initialCapacity before it goes
	 * back to 0, and the capacity is never reduced here.
	 */
	public void truncateTo(int initialCapacity) {
		clearRange(0, size);
		ensureCapacity(initialCapacity, false);
		setSize(0);
	}
	
	/**
	 * ensureCapacity leaves the size at the requested capacity, so the old size is put back
	 * afterwards. A request below the size keeps the current capacity.
	 */
	public void reserve(int requestCapacity) {
		int oldSize = this.size;
		ensureCapacity(Math.max(requestCapacity, oldSize), false);
		setSize(oldSize);
	}
	
	public int add(Object o) {
		return append(o);
	}
	
	/**
	 * Removes only the first slot holding the same reference; the assert fails when assertions are
	 * enabled and o is absent.
	 */
	public void removeElement(Object o) {
		assert indexOf(o) >= 0;
		final int i = indexOf(o);
		if (i >= 0)
			removeRange(i, 1);
	}
	
	/**
	 * Extends the size to index + 1 when needed, whereas setRaw writes within the capacity and
	 * leaves the size alone.
	 */
	public final void putAt(final int index, final Object member) {
		ensureSize(index + 1);
		elements[index] = member;
	}
	
	public final void setRaw(final int index, final Object member) {
		elements[index] = member;
	}
	
	/**
	 * One sixth of the size, clamped to 4..1024: size 12 gives 4, 60 gives 10 and 9000 gives 1024.
	 */
	public int growthIncrement() {
		return Math.min(1024, Math.max(4, size / 6));
	}
	
	
	/**
	 * With exactFit the request is returned as is. Otherwise the capacity never shrinks and grows
	 * by at least one growthIncrement: capacity 10 at size 10 with a request of 11 gives 14, and a
	 * request of 30 gives 30.
	 */
	protected final int computeCapacity(int newCapacity, boolean exactFit) {
		int oldCapacity = (elements != null ? elements.length : 0);
		int capacity = newCapacity;
		if (!exactFit) {
			if (capacity > oldCapacity) {
				capacity = oldCapacity + growthIncrement();
				if (capacity < newCapacity)
					capacity = newCapacity;
			}
			else {
				capacity = oldCapacity;
			}
		}
		return capacity;
	}
	
	private void setSize(int newSize) {
		this.size = newSize;
		onSizeChanged();
	}
	
	protected void onSizeChanged() {}
	
	/**
	 * Besides sizing the backing array, this sets the logical size to newCapacity, which append,
	 * putAt and copyInto rely on.
	 */
	public void ensureCapacity(int newCapacity, boolean exactFit) {
		int oldCapacity = (elements != null ? elements.length : 0);
		int capacity = computeCapacity(newCapacity, exactFit);
		if (newCapacity < size) // prevent corruption in case of truncation
			clearRange(newCapacity, size - newCapacity);
		
		if (capacity != oldCapacity) {
			if (capacity > oldCapacity) {
				Object[] newArray = newArray(capacity);
				if (oldCapacity > 0)
					System.arraycopy(elements, 0, newArray, 0, oldCapacity);
				setElements(newArray);
			}
			else if (capacity > 0) {
				// A smaller capacity arises only with exactFit; if the smaller array cannot be
				// allocated, the larger one is kept.
				try {
					Object[] newArray = newArray(capacity);
					System.arraycopy(elements, 0, newArray, 0, capacity);
					setElements(newArray);
				}
				catch (OutOfMemoryError e) {}
			}
			else {
				// A capacity of 0 swaps in a zero-length array through clear.
				clear();
			}
		}
		setSize(newCapacity);
	}
	
	/**
	 * Drops trailing null slots from the size and trims the capacity to match; e.g. size 6 with
	 * slots 4 and 5 null becomes size and capacity 4.
	 */
	public void shrink() {
		int i = size;
		while (i > 0 && elements[i - 1] == null)
			--i;
		if (i < size) {
			try {
				ensureCapacity(i, true);
			}
			catch (Throwable t) {}//We'll just skip this one step
		}
	}
	
	/**
	 * Every replacement of the backing array goes through this overridable method.
	 */
	protected void setElements(Object[] array) {
		elements = array;
	}
	
	/**
	 * Needs an existing backing array, whose component type it reuses.
	 */
	protected Object[] newArray(int size) {
		return createArray(elements.getClass().getComponentType(), size);
	}
	
	protected Object[] createArray(Class memberClass, int size) {
		return (Object[])Array.newInstance(memberClass, size);
	}
	
	public Iterator elementIterator() {
		return new ElementIterator();
	}
}
