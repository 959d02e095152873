package com.selnotia.sheet;

/**
 * The marks of the changes of a book that belong together: an operation marks where it starts and
 * commits when it is complete; the marks nest.
 */
public class UndoLog {
	private int depth;
	private int committed;

	/** Opens an operation; returns its depth. */
	public int mark() {
		return ++depth;
	}

	/** Opens an operation (as mark). */
	public int beginAction() {
		return mark();
	}

	/** Completes the innermost open operation. */
	public void commit() {
		if (depth > 0) {
			depth--;
			committed++;
		}
	}

	public boolean isOpen() {
		return depth > 0;
	}

	public int getCommittedCount() {
		return committed;
	}
}
