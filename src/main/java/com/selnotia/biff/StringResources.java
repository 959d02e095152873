package com.selnotia.biff;

import com.selnotia.util.ResourceTable;

/**
 * The resource table of the messages of cell properties. Its strings aren't part of the
 * program: a lookup finds none.
 */
public class StringResources extends ResourceTable implements ResourceTable.Category {
	private StringResources() {
		super(computeDefaultFlags());
	}

	@Override
	public String lookup(int id) {
		int i = findIndex(id, DROP_DOWN_BASE);
		return i >= 0 && i < DROP_DOWN_TEXTS.length ? DROP_DOWN_TEXTS[i] : null;
	}

	/** The first id of the fixed lines of an auto filter's drop-down. */
	private static final int DROP_DOWN_BASE = 0x40000050;
	/** The fixed lines of an auto filter's drop-down, from DROP_DOWN_BASE on. */
	private static final String[] DROP_DOWN_TEXTS = { "(All)", "(Top 10...)", "(Custom...)", "(Blanks)", "(NonBlanks)" };

	private static StringResources shared;

	/** The table of a book's context: the strings are the same in every context. */
	public static synchronized StringResources get(com.selnotia.util.CacheOwner owner) {
		if (shared == null)
			shared = new StringResources();
		return shared;
	}

	/** The string of id, empty when the table has none. */
	public String getString(int id) {
		String s = lookup(id);
		return s != null ? s : "";
	}
}
