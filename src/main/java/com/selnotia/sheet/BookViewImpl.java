package com.selnotia.sheet;

import java.util.BitSet;

/**
 * The state of one view of a workbook: the sheets it has selected and the active one, and the
 * hook that tells the view of changes. The book numbers its views (getId); the sheets keep their
 * per-view settings (SheetView) under that number. The book's default view holds the settings new
 * views start from.
 */
public class BookViewImpl implements BookView {
	private final Workbook book;
	private Hook hook;
	private int index = -1;
	private final BitSet selected = new BitSet();
	private int activeSheet;
	/** The book's sheets as they stood when the view was last refreshed. */
	private SheetImpl[] order;

	public BookViewImpl(Workbook book, Hook hook) {
		this.book = book;
		this.hook = hook;
	}

	/** The view behind a book view handed in by a caller. */
	public static BookViewImpl of(BookView view) {
		return (BookViewImpl) view;
	}

	public int getId() {
		return index;
	}

	public int getIndex() {
		return index;
	}

	public boolean autoFitColumns(SheetModel sheet, int row1, int col1, int row2, int col2, boolean rows) throws com.selnotia.core.BookException {
		return hook != null && hook.autoFitColumns(sheet, row1, col1, row2, col2, rows);
	}

	public boolean handleEdit(SheetModel sheet, int op, int index, int copyFrom, int count, boolean isCol) throws com.selnotia.core.BookException {
		return hook != null && hook.handleEdit(sheet, op, index, copyFrom, count, isCol);
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Workbook getWorkbook() {
		return book;
	}

	public Hook getHook() {
		return hook;
	}

	/** A view is in use while its hook is attached. */
	public boolean isInUse() {
		return hook != null;
	}

	public void release() {
		hook = null;
	}

	/** Back to one selected sheet, the first. */
	public void reset() {
		selected.clear();
		selected.set(0);
		activeSheet = 0;
	}

	public void clear() {
		selected.clear();
		activeSheet = 0;
	}

	public void copyFrom(BookViewImpl other) {
		selected.clear();
		selected.or(other.selected);
		activeSheet = other.activeSheet;
	}

	/** Takes the selection of another view, of this or another book. */
	public void copy(BookViewImpl other, BookCopyOptions options) {
		copyFrom(other);
		int count = book.getSheetCount();
		if (count > 0) {
			selected.clear(count, Math.max(count, selected.length()));
			if (activeSheet >= count)
				activeSheet = count - 1;
		}
	}

	/**
	 * Keeps the selection within the book's sheets and tells the view to show the book again. The
	 * selected and the active sheets keep their sheets where the book moved or inserted others.
	 */
	public void refresh() {
		int count = book.getSheetCount();
		if (order != null) {
			BitSet moved = new BitSet();
			for (int i = selected.nextSetBit(0); i >= 0 && i < order.length; i = selected.nextSetBit(i + 1))
				if (book.indexOf(order[i]) >= 0)
					moved.set(book.indexOf(order[i]));
			if (activeSheet < order.length && book.indexOf(order[activeSheet]) >= 0)
				activeSheet = book.indexOf(order[activeSheet]);
			selected.clear();
			selected.or(moved);
		}
		order = new SheetImpl[count];
		for (int i = 0; i < count; i++)
			order[i] = book.getWorksheet(i);
		if (count > 0) {
			if (selected.length() > count)
				selected.clear(count, selected.length());
			if (activeSheet >= count)
				activeSheet = count - 1;
			if (selected.isEmpty())
				selected.set(activeSheet);
		}
		if (hook != null)
			hook.reset();
	}

	public boolean isSelected(int sheet) {
		return selected.get(sheet);
	}

	public void select(int sheet, boolean select) {
		selected.set(sheet, select);
	}

	/** Selects or deselects a sheet; with exclusive, selecting it deselects the others. */
	public void select(int sheet, boolean select, boolean exclusive) {
		if (select && exclusive)
			selected.clear();
		selected.set(sheet, select);
	}

	public int countSelected() {
		return selected.cardinality();
	}

	public int getSelectedCount() {
		return countSelected();
	}

	public int getActiveIndex() {
		return activeSheet;
	}

	public SheetImpl getActiveSheet() {
		return activeSheet < book.getSheetCount() ? book.getWorksheet(activeSheet) : null;
	}

	public void setActiveSheet(int sheet) {
		activeSheet = sheet;
		selected.set(sheet);
	}

	/** The settings of sheet j in this view. */
	public SheetView getSheetView(int j) {
		return book.getWorksheet(j).getView(this);
	}
}
