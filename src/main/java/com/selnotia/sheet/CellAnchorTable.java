package com.selnotia.sheet;

/**
 * The anchor items (validations: a rule and its text) the cell formats of a book refer to, one of
 * each. The first item is the empty one (no validation).
 */
public class CellAnchorTable {

	private final java.util.ArrayList<CellAnchorItem> items = new java.util.ArrayList<CellAnchorItem>();

	public CellAnchorTable() {
		items.add(new CellAnchorItem());
	}

	public int size() {
		return items.size();
	}

	public CellAnchorItem get(int i) {
		return items.get(i);
	}

	/** The index of the item equal to item; item itself is added when there is none. */
	public int intern(CellAnchorItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item || items.get(i).compare(item) == 0)
				return i;
		items.add(item);
		return items.size() - 1;
	}

	/** Starts a pass of a range format: no item is mapped to a new one yet. */
	public void beginUpdate() {
		for (CellAnchorItem item : items)
			item.setLegacyNewIndex(-1);
	}
}
