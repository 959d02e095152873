package com.selnotia.sheet;

/**
 * The sheets selected in a sheet view, which edits of the view apply to.
 */
public class SheetSelection {
	private final DrawingContainer view;

	SheetSelection(DrawingContainer view) {
		this.view = view;
	}

	public boolean isSelected(int sheet) {
		return view.getBookView().isSelected(sheet);
	}

	/** A flag for each sheet of the book: selected or not. */
	public boolean[] getFlags() {
		boolean[] flags = new boolean[view.getWorkbook().getSheetCount()];
		for (int i = 0; i < flags.length; i++)
			flags[i] = isSelected(i);
		return flags;
	}

	public void setFlags(boolean[] flags) {
		for (int i = 0; i < flags.length && i < view.getWorkbook().getSheetCount(); i++)
			view.getBookView().select(i, flags[i]);
	}

	/** The view whose selected sheets an edit of sheets (move, copy) takes. */
	public BookViewImpl getSelected() {
		return view.getBookView();
	}

	/** True when more than one sheet is selected, so a key may toggle among them. */
	public boolean isToggleEnabled() {
		return view.getBookView().getSelectedCount() > 1;
	}
}
