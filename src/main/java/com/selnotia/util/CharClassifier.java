package com.selnotia.util;

/**
 * Tells the kind of a character as name parsing needs it; a character's kind is its code, which
 * the character class tests.
 */
public class CharClassifier extends CharClass {

	public short getType(char c) {
		return (short) c;
	}
}
