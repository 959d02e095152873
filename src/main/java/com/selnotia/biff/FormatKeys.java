package com.selnotia.biff;

/**
 * Adds format property keys to the drawing property keys: two kinds and a font size, under the ids
 * 0x21 to 0x23.
 */
public interface FormatKeys extends com.selnotia.draw.PropertyKeys
{
	com.selnotia.draw.PropertyKeys.Key KIND_PRIMARY = new com.selnotia.draw.PropertyKeys.Key(
		(short) 0x21);

	com.selnotia.draw.PropertyKeys.Key KIND_SECONDARY = new com.selnotia.draw.PropertyKeys.Key(
		(short) 0x22);

	/** The size of a format's font. */
	com.selnotia.draw.PropertyKeys.Key SIZE = new com.selnotia.draw.PropertyKeys.Key((short) 0x23);
}
