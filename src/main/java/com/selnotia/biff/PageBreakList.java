package com.selnotia.biff;

/**
 * The manual page breaks of a sheet in one direction: the rows (or columns) a new page starts at,
 * in ascending order.
 */
public class PageBreakList {
	public int count;
	public int[] indices = new int[8];

	/** Adds a break before index, keeping the order; false when it is there already. */
	public boolean add(int index) {
		int i = 0;
		while (i < count && indices[i] < index)
			i++;
		if (i < count && indices[i] == index)
			return false;
		if (count == indices.length)
			indices = java.util.Arrays.copyOf(indices, count * 2);
		System.arraycopy(indices, i, indices, i + 1, count - i);
		indices[i] = index;
		count++;
		return true;
	}

	public boolean remove(int index) {
		for (int i = 0; i < count; i++)
			if (indices[i] == index) {
				System.arraycopy(indices, i + 1, indices, i, count - i - 1);
				count--;
				return true;
			}
		return false;
	}

	public int size() {
		return count;
	}

	public int get(int i) {
		return indices[i];
	}

	/** The place of the break before index among the breaks, or -1 when there is none. */
	public int indexOf(int index) {
		for (int i = 0; i < count; i++)
			if (indices[i] == index)
				return i;
		return -1;
	}

	/** The first break at index or after it, or -1 when there is none. */
	public int nextFrom(int index) {
		for (int i = 0; i < count; i++)
			if (indices[i] >= index)
				return indices[i];
		return -1;
	}

	public void clear() {
		count = 0;
	}

	/** Replaces the breaks with those given. */
	public void setBreaks(int[] lines) {
		clear();
		for (int i = 0; i < lines.length; i++)
			add(lines[i]);
	}

	public int[] getBreaks() {
		return java.util.Arrays.copyOf(indices, count);
	}
}
