package com.selnotia.sheet;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.FormatCondition;

import java.util.ArrayList;

/**
 * A set of conditional formats and the areas of a sheet they apply to. The formats are tried in
 * order for each cell of the areas. It is the conditional format the XLS reader and writer see
 * (ranges and conditions), over the same lists.
 */
public class RangeGroup extends com.selnotia.biff.ConditionalFormat {

	/** The groups of a sheet, in the order they were added. */
	public static class Registry {
		private final ArrayList<RangeGroup> groups = new ArrayList<RangeGroup>();

		public void add(Object group) {
			groups.add((RangeGroup) group);
		}

		public RangeGroup getAt(int index) {
			return groups.get(index);
		}

		public int size() {
			return groups.size();
		}

		public void remove(RangeGroup group) {
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i) == group) {
					groups.remove(i);
					return;
				}
			}
		}
	}

	final SheetModel sheet;
	private final ArrayList<ConditionalFormat> formats = new ArrayList<ConditionalFormat>();
	private final RangeList areas = new RangeList();

	public RangeGroup(SheetModel sheet) {
		this.sheet = sheet;
	}

	// ---- formats

	public void addFormat(ConditionalFormat format) {
		formats.add(format);
		setChanged(true);
	}

	public int getEntryCount() {
		return formats.size();
	}

	public ConditionalFormat getEntry(int i) {
		return formats.get(i);
	}

	/** The formats, as the styles of the book show them. */
	public ConditionalFormat[] getFormats(Object styles) {
		return formats.toArray(new ConditionalFormat[formats.size()]);
	}

	/** True when the group holds the same formats, in the same order. */
	public boolean hasSameFormats(ConditionalFormat[] list) {
		if (list.length != formats.size())
			return false;
		for (int i = 0; i < list.length; i++) {
			if (!formats.get(i).equals(list[i]))
				return false;
		}
		return true;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RangeGroup
				&& hasSameFormats(((RangeGroup) o).formats.toArray(new ConditionalFormat[0]));
	}

	@Override
	public int hashCode() {
		return formats.size();
	}

	// ---- areas

	public int getAreaCount() {
		return areas.size();
	}

	public CellRect getRange(int i) {
		return areas.get(i);
	}

	public void addRanges(RangeList list) {
		for (int i = 0; i < list.size(); i++)
			areas.add(list.get(i));
		areas.normalize();
		for (int i = 0; i < list.size(); i++)
			sheet.setRangeFlags(list.get(i).getFirstRow(), list.get(i).getLastRow(), false, true);
	}

	/** Takes the rectangle out of the areas; the parts outside it stay. */
	public void removeArea(int row1, int col1, int row2, int col2) {
		areas.subtract(new CellRect(row1, col1, row2, col2));
	}

	public boolean intersects(int row1, int col1, int row2, int col2) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).intersects(row1, col1, row2, col2))
				return true;
		}
		return false;
	}

	public boolean intersects(int row, int col) {
		return containsCell(row, col);
	}

	public boolean containsCell(int row, int col) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).contains(row, col))
				return true;
		}
		return false;
	}

	/** True when one of the areas is the given one. */
	public boolean matches(RangeArea2 area) {
		for (int i = 0; i < areas.size(); i++) {
			if (areas.get(i).equals(area))
				return true;
		}
		return false;
	}

	// ---- as the file's conditional format

	@Override
	public int getRangeCount() {
		return areas.size();
	}

	@Override
	public CellRange2 getRangeAt(int i) {
		CellRect r = areas.get(i);
		return new CellRange2(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
	}

	@Override
	public void includeRange(CellRange2 range, boolean include) {
		if (include) {
			RangeList list = new RangeList();
			list.add(new CellRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol()));
			addRanges(list);
		} else {
			removeArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
		}
		setChanged(true);
	}

	@Override
	public int getConditionCount() {
		return formats.size();
	}

	@Override
	public FormatCondition getCondition(int i) {
		return formats.get(i);
	}

	@Override
	public void addCondition(FormatCondition condition) {
		addFormat(ConditionalFormat.of(sheet, condition));
	}
}
