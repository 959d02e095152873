package com.selnotia.sheet.report;

import com.selnotia.sheet.Workbook;

import java.util.ArrayList;

/**
 * The reports of a book, and the one the book works on now.
 */
public class ReportManager implements com.selnotia.util.Releasable {

	private final Workbook book;
	private final ArrayList<ReportItem> items = new ArrayList<ReportItem>();
	private ReportItem current;

	public ReportManager(Workbook book) {
		this.book = book;
	}

	public Workbook getBook() {
		return book;
	}

	public int getItemCount() {
		return items.size();
	}

	/** The report at index, or null. */
	public ReportItem getItem(int index) {
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public void addItem(ReportItem item) {
		items.add(item);
	}

	public void removeItem(ReportItem item) {
		items.remove(item);
		if (current == item)
			current = null;
	}

	public ReportItem getCurrentItem() {
		return current;
	}

	/** Makes item the current report; one the book does not have yet is added. */
	public void setCurrentItem(ReportItem item) {
		if (item != null && !items.contains(item))
			items.add(item);
		current = item;
	}

	/** Reports hold no formats or formulas of their own: what their ranges show is the sheets'. */
	public void markUsed(boolean updateNames, boolean markFormulas, boolean includeTrackers, boolean includeHidden, short mode) {
		for (int i = items.size(); --i >= 0;)
			if (items.get(i).getSheet() >= book.getSheetCount())
				items.remove(i);
	}

	/** Before the book drops unused things: a current report that is gone is current no longer. */
	public void prepareCompact() {
		if (current != null && !items.contains(current))
			current = null;
	}

	/** Drops the reports without a name. */
	public void compact() {
		for (int i = items.size(); --i >= 0;)
			if (items.get(i).getName() == null)
				items.remove(i);
	}
}
