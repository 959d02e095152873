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
		return null;
	}
}
