package com.selnotia.core;

import com.selnotia.biff.CopyContext;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.LazyHolder;
import com.selnotia.util.ObjectList;

/**
 * How the fields of an object are carried over in a copy: one Merger for each group of fields
 * (book, layout, context, settings, extras). A value field takes the source's value; an object
 * field is copied into the target's object where it can take one, else cloned.
 */
public class CopyPolicy {

	/** The policy of a full copy, rows and cells included. */
	public static final CopyPolicy FULL = new CopyPolicy(true);
	/** A copy of the settings without the rows and cells. */
	public static final CopyPolicy SETTINGS = new CopyPolicy(false);

	/** Copies the fields of one group. */
	public static class Merger {

		public int copyInt(int source, int target, CopyContext context) {
			return source;
		}

		public short copyShort(short source, short target, CopyContext context) {
			return source;
		}

		public boolean copyBoolean(boolean source, boolean target, CopyContext context) {
			return source;
		}

		public double copyDouble(double source, double target, CopyContext context) {
			return source;
		}

		/**
		 * The target's object filled from source when it can take it (copyInto), else a copy of
		 * source; values that can't change (strings, numbers) are shared.
		 */
		public Object copyObject(Object source, Object target, CopyContext context) {
			if (source == null)
				return null;
			if (target != null && target != source && copyInto(source, target, context))
				return target;
			if (source instanceof String || source instanceof Number || source instanceof Boolean)
				return source;
			if (source instanceof Constraint)
				return ((Constraint) source).clone(context);
			return source;
		}

		/**
		 * Fills target with the content of source; false when the two can't be copied one into
		 * the other.
		 */
		public boolean copyInto(Object source, Object target, CopyContext context) {
			if (source == null || target == null || source == target)
				return false;
			if (target instanceof Into) {
				((Into) target).copyFrom(source, context);
				return true;
			}
			if (source instanceof ObjectList && target instanceof ObjectList) {
				((ObjectList) target).copyFrom((ObjectList) source, context);
				return true;
			}
			if (source instanceof Copyable && target instanceof Copyable && target.getClass() == source.getClass()) {
				fill((Copyable) target, (Constraint) source, context);
				return true;
			}
			return false;
		}

		/** Fills copy from source; copy stands for source in the operation while it is filled. */
		private static void fill(Copyable copy, Constraint source, CopyContext context) {
			if (context == null) {
				copy.copy(source, null);
				return;
			}
			context.begin();
			try {
				context.setCopied(source, copy);
				copy.copy(source, context);
			}
			finally {
				context.end();
			}
		}

		/**
		 * A lazily made object: the target gets a copy of the source's object when the source
		 * has made one.
		 */
		public void copyHolder(LazyHolder source, LazyHolder target, CopyContext context) {
			if (source == null || target == null || !source.isSet())
				return;
			LazyHolder.Value value = source.get();
			if (value instanceof Copyable) {
				context.begin();
				try {
					Copyable copy = ((Copyable) value).newInstance(context);
					fill(copy, (Constraint) value, context);
					target.set((LazyHolder.Value) copy);
				}
				finally {
					context.end();
				}
			}
			else if (value instanceof Into) {
				((Into) target.get()).copyFrom(value, context);
			}
		}
	}

	/** An object that takes over the content of another of its kind in a copy. */
	public interface Into {
		void copyFrom(Object source, CopyInfo context);
	}

	private final Merger merger = new Merger();
	/**
	 * The book a copied sheet belongs to is not copied with it: the target's book stands for the
	 * source's in the copy.
	 */
	private final Merger bookMerger = new Merger() {
		@Override
		public Object copyObject(Object source, Object target, CopyContext context) {
			return target;
		}

		@Override
		public boolean copyInto(Object source, Object target, CopyContext context) {
			return false;
		}
	};
	private final boolean rows;

	public CopyPolicy(boolean rows) {
		this.rows = rows;
	}

	public Merger forBook() {
		return bookMerger;
	}

	public Merger forLayout() {
		return merger;
	}

	public Merger forContext(CopyContext context) {
		return merger;
	}

	public Merger forSettings() {
		return merger;
	}

	public Merger forExtras() {
		return merger;
	}

	/** The rows and their cells are copied too. */
	public boolean includesRows() {
		return rows;
	}
}
