package com.selnotia.refs;

import com.selnotia.sheet.NameList;

/**
 * The defined names an input that takes references may pick from, for its host.
 */
public class NameRefs {
	public final RefInputHost host;
	public final NameList names;

	public NameRefs(RefInputHost host, NameList names) {
		this.host = host;
		this.names = names;
	}
}
