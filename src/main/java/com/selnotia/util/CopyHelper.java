package com.selnotia.util;

/**
 * Copies a container within a copy operation and remembers the copy it made, so that a container
 * reached twice in one operation is copied once. The strategy connects the helper back to its
 * container's hooks.
 */
public class CopyHelper {

	/**
	 * Forwards the helper's callbacks to the container.
	 */
	public static abstract class Strategy {

		public abstract CopyHelper getHelper(ArrayValue a);

		public abstract void onCopy(Copyable b, ArrayValue a, CopyInfo t, boolean r);

		public abstract Copyable2 newCopyInstance(Copyable b, CopyInfo t);

		public abstract void onCopyAfter(CopyTarget b, ArrayValue a, CopyInfo t);

		public abstract void onCopyInto(CopyTarget a, ArrayValue b, CopyInfo t);

		public abstract void dispose(Copyable a);

		public abstract boolean canCopy(Copyable a, CopyInfo t);

		public abstract ArrayValue createChildArray(Copyable a, CopyInfo t);
	}

	/** Id of the copy operation that made copy. */
	private int copyId;
	private Copyable copy;

	public boolean hasCopy(Copyable owner, CopyInfo t, Strategy strategy) {
		return t != null && copy != null && copyId == t.getId();
	}

	/**
	 * The copy made of owner in the operation t, made now if there is none yet.
	 */
	public Copyable getCopy(Copyable owner, CopyInfo t, Strategy strategy) {
		if (!hasCopy(owner, t, strategy)) {
			Copyable2 instance = newInstance(owner, t, strategy);
			return instance instanceof Copyable ? (Copyable) instance : null;
		}
		return copy;
	}

	/**
	 * A new copy of owner, remembered for the operation t.
	 */
	public Copyable2 newInstance(Copyable owner, CopyInfo t, Strategy strategy) {
		Copyable2 instance = strategy.newCopyInstance(owner, t);
		if (t != null && instance instanceof Copyable) {
			copyId = t.getId();
			copy = (Copyable) instance;
		}
		return instance;
	}

	/**
	 * Copies the elements of owner into other, or of other into owner when reverse is set, then
	 * lets the receiving container react.
	 */
	public void copy(Copyable owner, Copyable other, CopyInfo t, boolean reverse, Strategy strategy) {
		Copyable from = reverse ? other : owner;
		Copyable to = reverse ? owner : other;
		if (from != to)
			to.copy(from, t);
		strategy.onCopy(to, (ArrayValue) from, t, reverse);
	}

	/**
	 * Copies source into target through the container's hooks; the target's helper then knows
	 * target as the copy of this operation.
	 */
	public void copyInto(Copyable target, Copyable source, CopyHelper targetHelper, CopyInfo t, Strategy strategy) {
		strategy.onCopyInto(target, (ArrayValue) source, t);
		if (t != null && targetHelper != null && targetHelper != this) {
			targetHelper.copyId = t.getId();
			targetHelper.copy = target;
		}
		strategy.onCopyAfter(target, (ArrayValue) source, t);
	}

	/**
	 * Forgets the copy and releases the container.
	 */
	public void dispose(Copyable owner, Strategy strategy) {
		copy = null;
		copyId = 0;
		strategy.dispose(owner);
	}
}
