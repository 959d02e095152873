package com.selnotia.util;

/**
 * A list kept in the order its elements' compare gives; elements must be Constraints.
 */
public class SortedList extends NestedArray {

	private boolean unique;
	private boolean descending;
	private CollateInfo collateInfo;

	public SortedList(Class memberClass) {
		super(memberClass);
	}

	/**
	 * unique refuses an element equal to one already held; descending reverses the order;
	 * collateInfo orders texts.
	 */
	public void configure(boolean unique, boolean descending, CollateInfo collateInfo) {
		this.unique = unique;
		this.descending = descending;
		this.collateInfo = collateInfo;
	}

	private int compare(Object a, Object b) {
		int c = ((Constraint) a).compare((Constraint) b, collateInfo);
		return descending ? -c : c;
	}

	/** The position of an element equal to member, or -1. */
	@Override
	public int indexOf(Object member) {
		int low = 0, high = size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int c = compare(getAt(mid), member);
			if (c < 0)
				low = mid + 1;
			else if (c > 0)
				high = mid - 1;
			else
				return mid;
		}
		return -1;
	}

	/** Inserts member at its place in the order; a unique list keeps no second equal element. */
	@Override
	public int add(Object member) {
		int low = 0, high = size();
		while (low < high) {
			int mid = (low + high) >>> 1;
			int c = compare(getAt(mid), member);
			if (c == 0 && unique)
				return mid;
			if (c <= 0)
				low = mid + 1;
			else
				high = mid;
		}
		insertAt(member, low);
		return low;
	}
}
