/*
 * Holds three object type ids as shared constants, 0x0005, 0x0014 and 0x7fff, for the classes that
 * implement it.
 */
package com.selnotia.biff;

/**
 *
 * Object type ids
 *
 */

public interface ObjectTypeIds
{
	public ObjectType TYPE_LABEL = new ObjectType((short) 0x0005);

	public ObjectType TYPE_OBJECT = new ObjectType((short) 0x0014);

	public ObjectType TYPE_MAX = new ObjectType((short) 0x7fff);

}
