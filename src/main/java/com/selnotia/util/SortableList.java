package com.selnotia.util;

/**
 * A list of ListElements that sorts itself with a stable merge sort, by the order its subclass's
 * compare gives.
 */
public abstract class SortableList extends NestedArray {
	private final SortScratch scratch = new SortScratch();

	protected SortableList(Class elementClass) {
		super(elementClass);
	}

	/**
	 * Negative, zero or positive as first sorts before, with or after second.
	 */
	protected abstract int compare(ListElement first, ListElement second, SortContext context);

	/**
	 * Sorts the elements; equal elements keep their order. Descending reverses the comparison.
	 */
	public void sort(boolean descending) {
		int count = size();
		if (count < 2)
			return;
		SortContext context = new SortContext(descending);
		Object[] work = scratch.get(count);
		Object[] items = new Object[count];
		for (int i = 0; i < count; i++)
			items[i] = get(i);
		mergeSort(items, work, 0, count, context);
		for (int i = 0; i < count; i++)
			set(i, items[i]);
	}

	private void mergeSort(Object[] items, Object[] work, int from, int to, SortContext context) {
		if (to - from < 2)
			return;
		int mid = (from + to) >>> 1;
		mergeSort(items, work, from, mid, context);
		mergeSort(items, work, mid, to, context);
		int i = from, j = mid, k = from;
		while (i < mid && j < to) {
			int c = compare((ListElement) items[i], (ListElement) items[j], context);
			if (context.isDescending())
				c = -c;
			work[k++] = c <= 0 ? items[i++] : items[j++];
		}
		while (i < mid)
			work[k++] = items[i++];
		while (j < to)
			work[k++] = items[j++];
		System.arraycopy(work, from, items, from, to - from);
	}

	/**
	 * Drops the null elements from position from on, keeping the order.
	 */
	public void compact(int from) {
		int j = from;
		int count = size();
		for (int i = from; i < count; i++) {
			Object element = get(i);
			if (element != null)
				set(j++, element);
		}
		setSize(j, false);
	}
}
