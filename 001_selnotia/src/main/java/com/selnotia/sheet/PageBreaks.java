package com.selnotia.sheet;

import java.util.Arrays;

/**
 * The manual page breaks of a sheet along one axis: the rows (or columns) a new page starts
 * after, in ascending order.
 */
public class PageBreaks {

	private int[] breaks = new int[0];

	public int size() {
		return breaks.length;
	}

	public int get(int i) {
		return breaks[i];
	}

	/** Position of the break in the list, or -1. */
	public int indexOf(int line) {
		int i = Arrays.binarySearch(breaks, line);
		return i >= 0 ? i : -1;
	}

	/** The first break at line or after it, or -1. */
	public int nextFrom(int line) {
		int i = Arrays.binarySearch(breaks, line);
		if (i < 0)
			i = -i - 1;
		return i < breaks.length ? breaks[i] : -1;
	}

	public void add(int line) {
		int i = Arrays.binarySearch(breaks, line);
		if (i >= 0)
			return;
		i = -i - 1;
		int[] a = new int[breaks.length + 1];
		System.arraycopy(breaks, 0, a, 0, i);
		a[i] = line;
		System.arraycopy(breaks, i, a, i + 1, breaks.length - i);
		breaks = a;
	}

	public void remove(int line) {
		int i = indexOf(line);
		if (i < 0)
			return;
		int[] a = new int[breaks.length - 1];
		System.arraycopy(breaks, 0, a, 0, i);
		System.arraycopy(breaks, i + 1, a, i, breaks.length - i - 1);
		breaks = a;
	}

	/** Replaces the breaks; they are kept sorted and once each. */
	public void setBreaks(int[] lines) {
		int[] a = lines.clone();
		Arrays.sort(a);
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			if (n == 0 || a[n - 1] != a[i])
				a[n++] = a[i];
		}
		breaks = Arrays.copyOf(a, n);
	}

	public int[] getBreaks() {
		return breaks.clone();
	}

	public void clear() {
		breaks = new int[0];
	}
}
