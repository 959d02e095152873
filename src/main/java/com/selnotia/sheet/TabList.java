package com.selnotia.sheet;

import java.util.IdentityHashMap;

/**
 * The sheets of a book that were copied from other sheets (of this book or another): each copy
 * with the sheet it came from, so that what refers to the source can be pointed at the copy.
 */
public class TabList {

	private final IdentityHashMap<SheetImpl, SheetImpl> origins = new IdentityHashMap<SheetImpl, SheetImpl>();

	/**
	 * Registers copy as the copy of source; with a view, the copy's tab takes the source's place in
	 * the view's selection.
	 */
	public void register(SheetImpl source, SheetImpl copy, BookViewImpl view) {
		origins.put(copy, source);
		if (view != null && copy.getSheetNumber() >= 0 && view.isSelected(source.getSheetNumber()))
			view.select(copy.getSheetNumber(), true);
	}

	/** The sheet copy was copied from, or null for a sheet that is no copy. */
	public SheetImpl getOrigin(SheetImpl copy) {
		return origins.get(copy);
	}

	/** The sheet is gone: it is neither a copy nor the origin of one any more. */
	public void remove(SheetImpl sheet) {
		origins.remove(sheet);
		origins.values().removeIf(s -> s == sheet);
	}
}
