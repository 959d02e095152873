package com.selnotia.core;

import com.selnotia.util.NestedArray;

/**
 * A list of objects of one class.
 */
public class TypedList extends NestedArray {

	public TypedList(Class memberClass) {
		super(memberClass);
	}
}
