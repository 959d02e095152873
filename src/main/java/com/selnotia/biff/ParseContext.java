package com.selnotia.biff;

import java.util.Hashtable;

/**
 * What a reader of a sheet's VML drawing keeps while it reads the part: the shapes met, by their
 * ids, with the type of each (as its spt attribute numbers it).
 */
public class ParseContext {
	public final Hashtable<String, String> shapes = new Hashtable<String, String>();
}
