package com.selnotia.sheet;

/**
 * Gives back the chains of records an edit built: the records are unlinked, so that none keeps
 * the others.
 */
public final class RecordPool {

	private RecordPool() {
	}

	public static void release(SheetRecord head) {
		if (head instanceof MergedRange) {
			((MergedRange) head).dispose();
			return;
		}
		while (head != null) {
			SheetRecord next = head.next();
			head.setNext(null);
			head = next;
		}
	}
}
