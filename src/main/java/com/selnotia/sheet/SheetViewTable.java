package com.selnotia.sheet;

import java.util.ArrayList;

/** The settings of a sheet in each view of its book, by the view's number. */
public class SheetViewTable {
	private final ArrayList<SheetView> views = new ArrayList<SheetView>();

	public SheetView add(SheetView view) {
		int id = view.getId();
		while (views.size() <= id)
			views.add(null);
		views.set(id, view);
		return view;
	}

	public SheetView get(int id) {
		return id >= 0 && id < views.size() ? views.get(id) : null;
	}

	public void remove(SheetView view) {
		if (view != null && get(view.getId()) == view)
			views.set(view.getId(), null);
	}

	public int size() {
		return views.size();
	}
}
