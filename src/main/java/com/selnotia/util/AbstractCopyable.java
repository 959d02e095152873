package com.selnotia.util;

/**
 * Base of the engine's copyable objects that are kept in index arrays. A copy is made in two
 * steps: newInstance makes an empty object of the same kind, and copyFrom fills it from the
 * source object. Classes written to the other protocol of the engine make the empty object in
 * newCopy (often through a copy constructor) and fill it in copyFields; the two meet here.
 */
public abstract class AbstractCopyable extends IndexEntry {

	protected AbstractCopyable() {
	}

	/**
	 * Copy constructor: the subclass constructors copy what they must have at construction from
	 * source; the rest is copied by copyFields. The base holds no state of its own.
	 */
	protected AbstractCopyable(AbstractCopyable source, CopyInfo copyInfo) {
	}

	/**
	 * Copies the state of source into this object. Subclasses copy their own fields and call
	 * this, which copies the fields of the classes written to copyFields.
	 */
	public void copyFrom(Constraint source, CopyInfo copyInfo) {
		copyFields(source, copyInfo);
	}

	/**
	 * Copies the fields of source into this object, for the classes that copy in copyFields.
	 * The base holds no fields, so the chain of super calls ends here.
	 */
	protected void copyFields(Constraint source, CopyInfo copyInfo) {
	}

	/**
	 * The empty copy, for the classes that make it in newCopy; by default one made with the
	 * no-argument constructor.
	 */
	protected Copyable2 newCopy(CopyInfo copyInfo) {
		return super.newInstance(copyInfo);
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		if (source != this)
			copyFrom(source, copyInfo);
	}

	/**
	 * The copy of this object for the copy operation, made once per operation.
	 */
	/** The empty copy that copyFrom fills; by default one made with the no-argument constructor. */
	public Copyable2 createCopy(CopyInfo copyInfo) {
		return newCopy(copyInfo);
	}

	@Override
	public Copyable2 newInstance(CopyInfo copyInfo) {
		return createCopy(copyInfo);
	}

	public Copyable copyOf(CopyInfo copyInfo) {
		return (Copyable) clone(copyInfo);
	}
}
