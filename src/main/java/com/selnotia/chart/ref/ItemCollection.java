/*
 * A reference value that keeps a list of formula values. Subclasses read and append items through
 * count, getItem and addItem. Copying first creates an empty instance on the same buffer, then
 * copies the superclass state and then the items.
 */
package com.selnotia.chart.ref;

import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;
import com.selnotia.util.TextBuffer;

public class ItemCollection extends ReferenceValue {

	private final FormulaValue.ValueList items;

	protected ItemCollection(TextBuffer buf) {
		super(buf);
		items = new FormulaValue.ValueList();
	}

	@Override
	public Copyable2 newInstance(CopyInfo ci) {
		// The copy shares the buffer but starts with no items; copy fills them.
		return new ItemCollection(getBuffer());
	}

	@Override
	public void copy(Constraint c, CopyInfo ci) {
		ItemCollection other = (ItemCollection)c;
		super.copy(c, ci);
		// Runs after super.copy, so the item list is filled from the source's list last, with the
		// same CopyInfo.
		items.copyFrom(other.items, ci);
	}

	protected int count() {
		return items.size();
	}

	protected FormulaValue getItem(int i) {
		return items.itemAt(i);
	}

	protected void addItem(FormulaValue item) {
		items.add(item);
	}
	
}
