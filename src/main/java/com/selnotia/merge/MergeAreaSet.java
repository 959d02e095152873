/*
 * Holds a list of merge areas taken from a sheet. Sets built by ofRange also hold a parallel list
 * of the single cells those areas cover, so cell index i matches area index i. ofRange and ofRect
 * scan every merge of the sheet and return null when none qualifies. Only ofRange fills the cells,
 * so moveTo finds nothing in sets from ofRect or the constructor.
 */
package com.selnotia.merge;

import com.selnotia.biff.CellRange;
import com.selnotia.biff.CellRange2;
import com.selnotia.biff.CellRecord;
import com.selnotia.biff.SheetData;
import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.NestedArray;

public class MergeAreaSet extends AbstractArray {
	
	private NestedArray areas;
	private NestedArray cells;

	MergeAreaSet() {
		areas = new NestedArray(HyperLinkUtil.class);
	}

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		return new MergeAreaSet();
	}

	/**
	 * Takes over the areas of the source, and its cells when it has any; the areas themselves are
	 * shared.
	 */
	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		MergeAreaSet set = (MergeAreaSet) source;
		areas.assignFrom(set.areas, copyInfo);
		if (set.cells != null) {
			cells = new NestedArray(CellRecord.class);
			cells.assignFrom(set.cells, copyInfo);
		}
		else
			cells = null;
	}
	
	public HyperLinkUtil getArea(int i) {
		return (HyperLinkUtil)areas.get(i);
	}
	
	public int count() {
		return areas.size();
	}
	
	void addArea(HyperLinkUtil area) {
		areas.add(area);
	}
	
	// moves the area belonging to the given cell so that it starts at (row, col), keeping its size
	public void moveTo(CellRecord cell, int row, int col) {
		if(cell != null) {
			// Cells and areas are added in pairs by ofRange, so the cell's index is also its
			// area's index. An unknown cell or an absent cell list leaves every area untouched.
			int i = cells == null ? -1 : cells.indexOf(cell);
			if(i != -1) {
				HyperLinkUtil area = getArea(i);
				// The new bounds are built on a copy of the range, which is then stored back with
				// setRange.
				CellRange2 range = new CellRange2(area.getRange());
				int w = range.width();
				int h = range.height();
				range.setFirstRow(row);
				range.setFirstCol(col);
				range.setLastRow(row + w - 1);
				range.setLastCol(col + h- 1);
				area.setRange(range);
			}
		}
	}

	// collects the single-cell areas inside the range whose cell exists
	public static MergeAreaSet ofRange(SheetData sheet, CellRange2 range) {
		MergeAreaSet rset = null;
		int count = sheet.mergeCount();
		for(int i=0; i < count; i++) {
			HyperLinkUtil merge = sheet.getMerge(i);
			CellRange2 r = merge.getRange();
			if(range.contains(r)
					&& r.width() == 1 && r.height() == 1) {
				CellRecord cell = sheet.getCell(r.firstRow(), r.firstCol());
				if(cell != null) {
					// The set is created lazily, so a range with no qualifying merge yields null
					// rather than an empty set.
					if(rset == null) {
						rset = new MergeAreaSet();
						rset.cells = new NestedArray(CellRecord.class);
					}
					rset.cells.add(cell);
					rset.addArea(merge);
				}
			}
		}
		return rset;
	}

	public static MergeAreaSet ofRect(SheetData sheet, int row1, int col1, int row2, int col2) {
		MergeAreaSet rset = null;
		int count = sheet.mergeCount();
		for(int i=0; i < count; i++) {
			HyperLinkUtil merge = sheet.getMerge(i);
			// Any overlap qualifies here, whatever the area's size, and no cells are recorded.
			if(merge.intersects(row1, col1, row2, col2)) {
				if(rset == null) {
					rset = new MergeAreaSet();
				}
				rset.addArea(merge);
			}
		}
		return rset;
	}

}
