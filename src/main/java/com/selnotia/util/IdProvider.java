package com.selnotia.util;

/**
 * What hands out ids: each Source gives new ids.
 */
public interface IdProvider {

	/**
	 * A source of new ids.
	 */
	abstract class Source {
		public abstract int newId();
	}
}
