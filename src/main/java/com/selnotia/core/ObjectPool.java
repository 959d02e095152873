package com.selnotia.core;

/**
 * Keeps released tokens for reuse, up to a capacity.
 */
public class ObjectPool {

	private final Token[] free;
	private int count;

	public ObjectPool(int capacity) {
		free = new Token[capacity];
	}

	public synchronized Token acquire(int first, int second, int third) {
		Token t = count > 0 ? free[--count] : new Token();
		if (count < free.length)
			free[count] = null;
		t.set(first, second, third);
		return t;
	}

	public synchronized void release(Token token) {
		if (count < free.length)
			free[count++] = token;
	}
}
