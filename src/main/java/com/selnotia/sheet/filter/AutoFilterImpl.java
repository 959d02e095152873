package com.selnotia.sheet.filter;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.SheetFilter;
import com.selnotia.biff.XlsWriter;
import com.selnotia.rangeops.IntCursor;
import com.selnotia.sheet.SheetModel;
import com.selnotia.util.XlsException;

/**
 * The auto filter of a sheet of the model: the filter of its cells (rangeops.Selection, one
 * column filter for each column of its range) over the range its _FilterDatabase name gives, as
 * the engine creates and applies it and the XLS writer writes it.
 */
public class AutoFilterImpl extends com.selnotia.rangeops.Selection implements IntCursor, SheetFilter, AutoFilter {

	private final SheetModel sheet;
	/** The range the filter is made for, its first row the headers. */
	private final CellRange2 area = new CellRange2();

	public AutoFilterImpl(SheetModel sheet) {
		super(sheet);
		this.sheet = sheet;
	}

	/** The copy of a filter for a copy operation, on the sheet the operation maps the source's to. */
	protected AutoFilterImpl(AutoFilterImpl source, com.selnotia.util.CopyInfo info) {
		super(source, info);
		this.sheet = (SheetModel) getSheet();
	}

	@Override
	public com.selnotia.util.Copyable2 createCopy(com.selnotia.util.CopyInfo info) {
		return new AutoFilterImpl(this, info);
	}

	@Override
	public void copyFrom(com.selnotia.util.Constraint source, com.selnotia.util.CopyInfo info) {
		area.copyFrom(((AutoFilterImpl) source).area);
		super.copyFrom(source, info);
	}

	/** The number of columns the filter has a drop-down for; 0 while it isn't applied. */
	public int size() {
		return getCellCount();
	}

	/** Sets the range the filter is made for; apply makes it the sheet's filter. */
	public void setArea(int row1, int col1, int row2, int col2) {
		area.setRange(row1, col1, row2, col2);
	}

	public void setRange(com.selnotia.sheet.RangeArea2 range) {
		setArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
	}

	/** True while the filter is on the sheet, with a drop-down on its columns. */
	public boolean isActive() {
		return getCellCount() > 0;
	}

	public int getColumnCount() {
		return getCellCount();
	}

	public FilterColumn getColumn(int index) {
		return new FilterColumn(getCell(index), index);
	}

	/** The filter's range, as cells inserted and deleted have moved it (the sheet's _FilterDatabase). */
	public CellRange2 getArea() {
		CellRange2 range = getFirstRange();
		if (range != null)
			area.copyFrom(range);
		return area;
	}

	/**
	 * Puts the filter on its range: the range becomes the sheet's _FilterDatabase, and each of its
	 * columns gets a column filter (the drop-downs of the header row). A filter already on the
	 * sheet is taken off first, its hidden rows shown.
	 */
	public void apply() throws XlsException {
		if (getCellCount() > 0)
			commitAll();
		sheet.setFilterRange(area);
		applyRange(area);
	}

	/** The filter put on a range (as a file reader puts it) is made for that range. */
	@Override
	public void applyRange(CellRange2 range) throws XlsException {
		if (range != area)
			area.copyFrom(range);
		super.applyRange(range);
	}

	/** Takes the filter off the sheet: all its rows are shown and its range forgotten. */
	public void remove() throws XlsException {
		if (getCellCount() > 0)
			commitAll();
		sheet.setFilterRange(null);
	}

	/** Applies the criteria of the columns again (after the cells changed): hides the rows they don't match. */
	public void reapply() {
		flushRows();
		try {
			applyCriteria();
		} catch (XlsException e) {
			throw new IllegalStateException("Applying the filter criteria failed", e);
		}
	}

	public int next() {
		return getCursor().next();
	}

	public void commit() throws XlsException {
		getCursor().commit();
	}

	public void write(XlsWriter out) throws Exception {
		super.write(out);
	}
}
