package com.selnotia.core;

import com.selnotia.util.NestedArray;

/**
 * The sinks attached to the shared book state.
 */
public class SinkList extends NestedArray {

	public SinkList(Class memberClass) {
		super(memberClass);
	}

	public void remove(Sink sink) {
		removeElement(sink);
	}
}
