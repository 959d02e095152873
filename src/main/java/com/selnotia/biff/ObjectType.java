package com.selnotia.biff;

import com.selnotia.util.CodedObject;

/**
 * The kind of a drawing object, by its BIFF object type id.
 */
public final class ObjectType extends CodedObject {
	public ObjectType(short id) {
		super(id);
	}
}
