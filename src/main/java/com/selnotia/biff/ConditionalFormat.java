package com.selnotia.biff;

import java.util.ArrayList;

/**
 * A conditional format of a sheet as the XLS file keeps it (CONDFMT with its CF records): the
 * ranges it applies to and its conditions, tested in order.
 */
public class ConditionalFormat {
	private final ArrayList<CellRange2> ranges = new ArrayList<CellRange2>();
	private final ArrayList<FormatCondition> conditions = new ArrayList<FormatCondition>();
	/** The place of the format among those of its sheet. */
	public int priority;
	private boolean changed;

	public int getRangeCount() {
		return ranges.size();
	}

	public CellRange2 getRangeAt(int i) {
		return ranges.get(i);
	}

	/** Adds the range, or with include false takes it out; the format is then changed. */
	public void includeRange(CellRange2 range, boolean include) {
		if (include)
			ranges.add(new CellRange2(range));
		else {
			for (int i = 0; i < ranges.size(); i++) {
				CellRange2 r = ranges.get(i);
				if (r == range || r.getFirstRow() == range.getFirstRow() && r.getFirstCol() == range.getFirstCol()
						&& r.getLastRow() == range.getLastRow() && r.getLastCol() == range.getLastCol()) {
					ranges.remove(i);
					break;
				}
			}
		}
		changed = true;
	}

	/** The smallest range holding all of the format's ranges. */
	public CellRange getBoundingRange() {
		CellRange b = new CellRange();
		for (int i = 0; i < getRangeCount(); i++) {
			CellRange2 r = getRangeAt(i);
			if (i == 0)
				b.setRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
			else
				b.setRange(Math.min(b.getFirstRow(), r.getFirstRow()), Math.min(b.getFirstCol(), r.getFirstCol()),
						Math.max(b.getLastRow(), r.getLastRow()), Math.max(b.getLastCol(), r.getLastCol()));
		}
		return b;
	}

	public int getConditionCount() {
		return conditions.size();
	}

	public FormatCondition getCondition(int i) {
		return conditions.get(i);
	}

	public void addCondition(FormatCondition condition) {
		conditions.add(condition);
		changed = true;
	}

	/** The ranges or conditions changed since the format was read. */
	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** A copy with its own ranges and conditions, for the book whose engine is given. */
	public ConditionalFormat clone(Object engine) {
		ConditionalFormat c = new ConditionalFormat();
		for (int i = 0; i < getRangeCount(); i++)
			c.ranges.add(new CellRange2(getRangeAt(i)));
		for (int i = 0; i < getConditionCount(); i++)
			c.conditions.add(getCondition(i).copy());
		c.priority = priority;
		c.changed = isChanged();
		return c;
	}
}
