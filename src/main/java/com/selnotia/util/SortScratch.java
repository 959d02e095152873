package com.selnotia.util;

/**
 * Scratch space a SortableList merges into, kept between sorts so that it is allocated once.
 */
public class SortScratch {
	private Object[] buffer = new Object[0];

	public Object[] get(int size) {
		if (buffer.length < size)
			buffer = new Object[size];
		return buffer;
	}
}
