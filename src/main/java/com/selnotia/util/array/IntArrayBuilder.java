package com.selnotia.util.array;

/**
 * Builds an int array by appending to it, growing its room as values come.
 */
public class IntArrayBuilder {
	private int[] values = new int[8];
	private int size;

	public IntArrayBuilder() {
	}

	/**
	 * Makes room for at least capacity values.
	 */
	public void ensure(int capacity) {
		if (values.length < capacity)
			values = java.util.Arrays.copyOf(values, capacity);
	}

	public void add(int value) {
		if (size == values.length)
			values = java.util.Arrays.copyOf(values, Math.max(8, size * 2));
		values[size++] = value;
	}

	public int size() {
		return size;
	}

	public int get(int index) {
		return values[index];
	}

	/**
	 * Gives the room past the values back.
	 */
	public void shrink() {
		if (values.length != size)
			values = java.util.Arrays.copyOf(values, size);
	}

	/**
	 * The values appended, in order, as an array of their own.
	 */
	public int[] toArray() {
		return java.util.Arrays.copyOf(values, size);
	}
}
