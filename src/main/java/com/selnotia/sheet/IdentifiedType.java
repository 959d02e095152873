/*
 * Both tag allocators share one static counter, so ids from firstKind and secondKind come from a
 * single rising sequence.
 */
package com.selnotia.sheet;

import com.selnotia.core.Tagged;

public interface IdentifiedType extends Tagged {
	final static class IdAllocator extends Tagged.Tag {
		private static int nextId = 0;

		@Override
		public int next() {
			return nextId++;
		}

	}

	final static IdAllocator firstKind = new IdAllocator();
	final static IdAllocator secondKind = new IdAllocator();
}
