package com.selnotia.biff;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * A binding to a range of cells of a sheet (a control's linked cell, a filter's header row): once
 * set on its sheet it is in the sheet's bindings, and it is marked changed when cells of its range
 * change or the sheet tells all its bindings of a change.
 */
public class RangeBinding extends BindingBase {

	/** The bindings of a sheet. */
	public static class Collection {
		private final ArrayList<RangeBinding> bindings = new ArrayList<RangeBinding>();

		public void add(RangeBinding binding) {
			if (!bindings.contains(binding))
				bindings.add(binding);
		}

		public void remove(RangeBinding binding) {
			bindings.remove(binding);
		}

		public int size() {
			return bindings.size();
		}

		public RangeBinding get(int index) {
			return bindings.get(index);
		}

		/** Tells every binding that the cells of the sheet changed. */
		public void fireChanged() {
			for (int i = bindings.size(); --i >= 0;)
				bindings.get(i).markChanged();
		}

		/** Tells the bindings whose range shares a cell with the rectangle. */
		public void fireChanged(int row1, int col1, int row2, int col2) {
			for (int i = bindings.size(); --i >= 0;) {
				RangeBinding b = bindings.get(i);
				if (b.range.intersects(row1, col1, row2, col2))
					b.markChanged();
			}
		}
	}

	protected SheetData sheet;
	protected final CellRange2 range = new CellRange2();
	/** What the owner compares the cells with (its collation), or null. */
	protected final Object helper;
	private boolean changed;

	public RangeBinding(SheetData sheet, int row1, int col1, int row2, int col2, Object helper, int flags) {
		super(flags);
		this.sheet = sheet;
		this.range.setRange(row1, col1, row2, col2);
		this.helper = helper;
	}

	public CellRange2 getRange() {
		return range;
	}

	/** Takes the cells of r as its range. */
	public void assign(CellRange2 r) {
		range.copyFrom(r);
	}

	/** Sets the binding on the sheet: it is then told of its changes. */
	public void setRange(SheetData sheet, boolean notify) {
		this.sheet = sheet;
		sheet.getBindings().add(this);
		if (notify)
			markChanged();
	}

	/** Takes the binding off the sheet; with delete, it forgets its range too. */
	public void detach(SheetData sheet, boolean delete) {
		sheet.getBindings().remove(this);
		if (delete)
			range.setRange(0, 0, 0, 0);
	}

	public void copy(RangeBinding source, CopyInfo copyInfo) {
		range.copyFrom(source.range);
		flags = source.flags;
		changed = source.changed;
	}

	/** The sheet changed as a whole (read, recalculated): the binding reads its cells again. */
	public void refresh() {
		markChanged();
	}

	protected void markChanged() {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}

	public void clearChanged() {
		changed = false;
	}

	@Override
	public BindingBase resolve(CopyInfo copyInfo) {
		return this;
	}
}
