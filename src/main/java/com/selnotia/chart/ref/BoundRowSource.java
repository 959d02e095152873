package com.selnotia.chart.ref;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.SelectionBase;
import com.selnotia.biff.ref.RowSource;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyableObject;

import java.util.ArrayList;

/**
 * Ranges painted over a selection, bound to the ranges they come from (such as the references of
 * a formula being edited): updateRows puts the sources into the ranges of the owner.
 */
public class BoundRowSource extends CopyableObject implements RowSource {
	private final CopyableObject owner;
	private final ArrayList<CellRange2> sources = new ArrayList<CellRange2>();

	public BoundRowSource(CopyableObject owner) {
		this.owner = owner;
	}

	public CopyableObject getOwner() {
		return owner;
	}

	public int getSourceCount() {
		return sources.size();
	}

	public CellRange2 getSource(int index) {
		return sources.get(index);
	}

	public void addSource(CellRange2 range) {
		sources.add(new CellRange2(range));
	}

	public void clearSources() {
		sources.clear();
	}

	/** Puts the sources into the ranges painted. */
	public RowBinder getBinder() {
		return new RowBinder();
	}

	/** The owner's ranges become the sources. */
	public void updateRows() {
		if (!(owner instanceof SelectionBase))
			return;
		SelectionBase ranges = (SelectionBase) owner;
		RowBinder binder = getBinder();
		ranges.clear();
		for (int i = 0; i < getSourceCount(); i++)
			binder.bindRow(getSource(i), ranges, ranges);
		binder.complete();
	}

	/** A source painted over the same owner. */
	public Copyable newCopy(CopyInfo info) {
		BoundRowSource copy = new BoundRowSource(owner);
		copy.sources.addAll(sources);
		return copy;
	}

	@Override
	public Copyable2 createCopy(CopyInfo info) {
		return (Copyable2) newCopy(info);
	}

	@Override
	public void copyFrom(Constraint source, CopyInfo info) {
		super.copyFrom(source, info);
		if (source instanceof BoundRowSource && source != this) {
			sources.clear();
			sources.addAll(((BoundRowSource) source).sources);
		}
	}
}
