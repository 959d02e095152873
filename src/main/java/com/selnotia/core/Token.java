package com.selnotia.core;

/**
 * A pooled triple of values.
 */
public class Token {

	public int first;
	public int second;
	public int third;

	void set(int first, int second, int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}
}
