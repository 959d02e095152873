package com.selnotia.core;

import java.lang.ref.WeakReference;

/**
 * A linked list of weakly held shared states; entries whose state was collected are pruned.
 */
public class WeakList extends WeakReference {

	public WeakList next;

	public WeakList(Sheet2 referent, WeakList next) {
		super(referent);
		this.next = next;
	}

	/** The list from head without the entries whose state was collected. */
	public static WeakList prune(WeakList head) {
		while (head != null && head.get() == null)
			head = head.next;
		for (WeakList e = head; e != null; e = e.next) {
			while (e.next != null && e.next.get() == null)
				e.next = e.next.next;
		}
		return head;
	}
}
