package com.selnotia.sheet;

import java.util.ArrayList;

/**
 * An object kept with a sheet and numbered with it (a list object, a query table): the sheet's
 * registry holds them in order.
 */
public interface SheetItem {

	/** The sheet the item belongs to. */
	SheetModel getSheet();

	/** Brings the item up to date with its sheet after the sheet changed. */
	void update();

	/** The items of a sheet, in the order they were added. */
	class Registry {
		private final ArrayList<SheetItem> items = new ArrayList<SheetItem>();

		public void add(SheetItem item) {
			items.add(item);
		}

		public void remove(SheetItem item) {
			items.remove(item);
		}

		public int size() {
			return items.size();
		}

		public SheetItem get(int index) {
			return items.get(index);
		}
	}
}
