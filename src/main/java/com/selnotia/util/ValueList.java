package com.selnotia.util;

/**
 * A growable array of values (MatrixCell and the like) that can be put in order: by their own
 * comparison, or by the comparison a collation gives texts.
 */
public class ValueList extends NestedArray {

	public ValueList(Class memberClass) {
		super(memberClass);
	}

	/**
	 * Puts the values in order by their own comparison, the largest first when descending.
	 */
	public void sort(final boolean descending) {
		sortWith(new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				int c = ((Constraint) a).compare((Constraint) b);
				return descending ? -c : c;
			}
		});
	}

	/**
	 * Puts the values in order as the collation compares them; values that compare equal keep
	 * their order when stable is set, and the largest come first when descending.
	 */
	public void sort(boolean stable, final boolean descending, final CollateInfo collateInfo) {
		sortWith(new java.util.Comparator<Object>() {
			public int compare(Object a, Object b) {
				int c = ((Constraint) a).compare((Constraint) b, collateInfo);
				return descending ? -c : c;
			}
		});
	}

	private void sortWith(java.util.Comparator<Object> order) {
		int n = size();
		if (n < 2)
			return;
		Object[] values = new Object[n];
		for (int i = 0; i < n; i++)
			values[i] = get(i);
		// Arrays.sort of objects is a stable merge sort.
		java.util.Arrays.sort(values, order);
		for (int i = 0; i < n; i++)
			set(i, values[i]);
	}
}
