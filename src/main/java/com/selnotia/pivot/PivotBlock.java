package com.selnotia.pivot;

/**
 * A pane of a pivot table that the view counts before it shows the panes' hints: the data items,
 * whose count says whether the table is laid out yet.
 */
public abstract class PivotBlock extends PivotPane {

	protected PivotBlock(SheetImpl sheet, int labelIndex) {
		super(sheet, labelIndex);
	}

	/** The number of fields in the pane. */
	public int getCount() {
		return size();
	}
}
