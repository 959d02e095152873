/*
 * Model item that pairs a cell anchor, along with the column and row it was read at, with a text
 * label. Each setter marks a change under its own tag kind, firstKind for the anchor and
 * secondKind for the label, and getKinds lists both. copy takes the fields from a pattern before
 * the base copy, compare checks the base result first, and reset clears all four fields.
 */
package com.selnotia.sheet;

import com.selnotia.core.Constant;
import com.selnotia.util.CopyInfo;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelException;
import com.selnotia.core.ModelItem;
import com.selnotia.core.Tagged;

public class LabeledAnchorItem extends ModelItem implements IdentifiedType {

	private int colIndex, rowIndex;
	private CellAnchor anchor;
	private String label;
	private RangeFormatWriter owner;

	protected LabeledAnchorItem(LabeledAnchorItem pattern, CopyInfo context) {
		super(pattern, context);
	}

	public LabeledAnchorItem(RangeFormatWriter owner) {
		super(owner);

		this.owner = owner;
	}

	@Override
	public void invalidate() {
		super.invalidate();

	}

	@Override
	public Instantiable newInstance(CopyInfo context) {
		return new LabeledAnchorItem(this, context);
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String name) {
		setChanged(secondKind, true);

		// remember
		this.label = name;

	}

	public CellAnchor getAnchor() {
		return this.anchor;
	}

	public void setAnchor(CellAnchor anchor, int col, int row) {
		// The change is marked under firstKind before the new values are stored.
		setChanged(firstKind, true);

		// remember
		this.anchor = anchor;
		this.colIndex = col;
		this.rowIndex = row;
	}

	@Override
	protected Tag[] getKinds() {
		return new Tag[] { firstKind, secondKind };
	}

	/** The rule (a formula anchored at a cell) and the text, as the range format reads them. */
	public CellAnchor getFirstValue() {
		return anchor;
	}

	public String getSecondValue() {
		return label;
	}

	/** Takes the rule read from the cell at row and col. */
	public void setFirstValue(CellAnchor anchor, int row, int col) {
		// The row and column arguments swap places here: setFirstValue(a, 5, 2) stores column 2
		// and row 5.
		setAnchor(anchor, col, row);
	}

	public void setSecondValue(String label) {
		setLabel(label);
	}

	@Override
	public void reset() {
		super.reset();
		anchor = null;
		label = null;
		// After reset both indexes are 0, not -1.
		rowIndex = colIndex = 0;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void checkTag(Tagged.Tag kind) throws ModelException {
		// Only IdAllocator tags pass; any other kind, including null, throws ModelException.
		if (!(kind instanceof IdAllocator)) {
			throw new ModelException();
		}
	}

	@Override
	public void copy(Constant source, CopyInfo context) {

		LabeledAnchorItem pattern = (LabeledAnchorItem) source;
		// The anchor is shared with the pattern by reference, not copied.
		this.anchor = pattern.anchor;
		this.rowIndex = pattern.rowIndex;
		this.colIndex = pattern.colIndex;
		this.label = pattern.label;

		super.copy(source, context);

	}

	@Override
	public int compare(Constant target, CopyInfo flags) {
		int result = super.compare(target, flags);
		if (result != 0)
			return result;

		LabeledAnchorItem object = (LabeledAnchorItem) target;
		// Fields are compared by identity, except the label string, which is compared by content. Any difference returns 1,
		// never a negative value.
		if (this.anchor != object.anchor ||
				this.rowIndex != object.rowIndex ||
				this.colIndex != object.colIndex ||
				!(this.label == null ? object.label == null : this.label.equals(object.label)))
			return 1;

		return 0;
	}
}
