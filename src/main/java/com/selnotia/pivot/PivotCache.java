package com.selnotia.pivot;

/**
 * What a pane of a sheet view keeps of the pivot table hints it painted: the table found under
 * the cursor, which a change of the pane's layout makes stale (dirty) until the next change of the
 * book refreshes it.
 */
public class PivotCache {

	private boolean dirty = true;
	private SheetImpl table;
	private int refreshCount;

	/** The layout of the pane changed since the hints were painted. */
	public boolean isDirty() {
		return dirty;
	}

	public void invalidate() {
		dirty = true;
	}

	/** Forgets the table found: the next paint looks for it again. */
	public void refresh() {
		table = null;
		refreshCount++;
		dirty = false;
	}

	/** The book changed but not the pane: what was found stays. */
	public void reset() {
		dirty = false;
	}

	/** The pivot table whose hints the pane painted last, or null. */
	public SheetImpl getTable() {
		return table;
	}

	public void setTable(SheetImpl table) {
		this.table = table;
	}

	/** How often the pane was laid out again. */
	public int getRefreshCount() {
		return refreshCount;
	}
}
