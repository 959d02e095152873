package com.selnotia.sheet;

import com.selnotia.biff.CopyContext;
import com.selnotia.core.ArrayFormula;
import com.selnotia.core.Duplicable;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;

/**
 * The model of a form control bound to cells (ComboEditor): the range its list items are read
 * from and the cell linked to its value (each a formula kept in a CellAnchorItem), the checked
 * state of a check box, its 3-D look and border. The list methods read the range directly; a
 * control that keeps its items (CellData) reads them from there.
 */
public abstract class CellModelBase extends com.selnotia.util.AbstractArray implements com.selnotia.view.ViewModel, Duplicable {

	/** The control the model belongs to. */
	protected final CellEditor2 owner;
	/** The range the list items come from (index 0), and the linked cell (index 1). */
	private final CellAnchorItem range = new CellAnchorItem(), link = new CellAnchorItem();
	private byte checked;
	private boolean threeD = true;
	private boolean border;
	private int selectedIndex = -1;

	protected CellModelBase(CellEditor2 owner) {
		this.owner = owner;
	}

	protected CellModelBase(CellModelBase source, CopyContext context) {
		this.owner = (CellEditor2) source.owner.findCopy(context);
	}

	// ---- copies

	/** The copy of the model in the copy of its control. */
	protected abstract Duplicable createCopy(CopyContext context);

	@Override
	public Copyable newInstance(CopyInfo copyInfo) {
		return createCopy(context(copyInfo));
	}

	@Override
	public void copy(Constraint source, CopyInfo copyInfo) {
		copyFrom((Copyable) source, context(copyInfo));
	}

	protected void copyFrom(Copyable source, CopyContext context) {
		CellModelBase other = (CellModelBase) source;
		CloneSource cloner = context instanceof CloneSource ? (CloneSource) context : new CloneSource();
		range.anchor = other.range.anchor == null ? null : other.range.anchor.copy(cloner);
		link.anchor = other.link.anchor == null ? null : other.link.anchor.copy(cloner);
		checked = other.checked;
		threeD = other.threeD;
		border = other.border;
		selectedIndex = other.selectedIndex;
		autoLine = other.autoLine;
		val = other.val;
		min = other.min;
		max = other.max;
		inc = other.inc;
		page = other.page;
		dx = other.dx;
		dxSize = other.dxSize;
		dropLines = other.dropLines;
		selectionType = other.selectionType;
		selected = other.selected != null ? other.selected.clone() : null;
	}

	private static CopyContext context(CopyInfo info) {
		return info instanceof CopyContext ? (CopyContext) info : new CopyContext();
	}

	// ---- the formulas

	public int getAnchorCount() {
		return 2;
	}

	public CellAnchor getCellAnchor(int index) {
		return index == 0 ? range.getAnchor() : index == 1 ? link.getAnchor() : null;
	}

	public Anchorable getAnchorable(int index) {
		return index == 0 ? range : index == 1 ? link : null;
	}

	public CellAnchor getRange() {
		return range.getAnchor();
	}

	/** Sets the range of the list items; with update the list is read again. */
	public void setRange(CellAnchor anchor, boolean update) {
		range.anchor = anchor;
		if (update)
			update();
	}

	public CellAnchor getLink() {
		return link.getAnchor();
	}

	/** Sets the cell linked to the value; with update the value is read from it. */
	public void setLink(CellAnchor anchor, boolean update) {
		link.anchor = anchor;
		if (update)
			update();
	}

	// ---- state

	public byte getChecked() {
		return checked;
	}

	/** The state of a check box: 0 unchecked, 1 checked, 2 mixed. */
	public void setChecked(byte checked) {
		this.checked = checked;
		CellAnchor anchor = link.getAnchor();
		CellSpan span = new CellSpan();
		if (anchor != null && anchor.fillSpan(span))
			sheetOf(anchor).setEntry(span.getFirstRow(), span.getFirstCol(), checked == 1 ? "TRUE" : checked == 0 ? "FALSE" : "#N/A");
	}

	public boolean isThreeD() {
		return threeD;
	}

	public void setThreeD(boolean threeD) {
		this.threeD = threeD;
	}

	public boolean hasBorder() {
		return border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	// ---- the settings of list, scroll bar and spinner controls, as the files record them

	/** The list's lines follow its items (AutoLine). */
	public boolean autoLine;
	/** The value of a scroll bar or spinner, its least and greatest value, its step and page. */
	public int val, min, max, inc, page;
	/** The width of a scroll bar (dx) and of a list's scroll bar (dxSize), in pixels. */
	public int dx, dxSize;
	/** How a list selects: 0 one item, 1 several (multi), 2 ranges of items (extend). */
	public int selectionType;
	/** The items selected in a list that selects several, by index from 0. */
	public boolean[] selected;
	private int dropLines;

	/** The lines a drop-down shows when open. */
	public int getDropLines() {
		return dropLines;
	}

	public void setDropLines(int lines) {
		dropLines = Math.max(0, lines);
	}

	/** The selected item as the files number it, as its linked cell holds it now: from 1, 0 for none. */
	public int getSelection() {
		update();
		return selectedIndex + 1;
	}

	/** Selects the item numbered from 1 (0 or delete for none). */
	public void selectEntry(int number, boolean delete) {
		select(number - 1, delete || number <= 0);
	}

	/** The list selects as mode says (1 several, 2 ranges), with these items selected. */
	public void selectMulti(int mode, boolean[] items) {
		selectionType = mode;
		selected = items != null ? items.clone() : null;
		// the control's state, as its API reads it, shows the same lines
		if (owner instanceof com.selnotia.biff.ControlObj
				&& ((com.selnotia.biff.ControlObj) owner).getState() instanceof com.selnotia.biff.ControlObj.ListControlState) {
			com.selnotia.biff.ControlObj.ListControlState state = (com.selnotia.biff.ControlObj.ListControlState) ((com.selnotia.biff.ControlObj) owner).getState();
			state.selectionType = mode;
			state.selection = selected;
			state.setExtraFlags(mode, selected);
		}
		// a list of one line at a time selects the line marked, as the files keep it (its Sel) and its linked cell shows it
		for (int i = 0; mode == 0 && items != null && i < items.length; i++)
			if (items[i]) {
				select(i, false);
				break;
			}
	}

	/** The control is drawn in 3-D. */
	public boolean is3D() {
		return isThreeD();
	}

	/** Draws the control in 3-D (the files' NoThreeD turns it off). */
	public void setVisible(boolean threeD) {
		setThreeD(threeD);
	}

	// ---- the list, read from the range

	/** The cells of the range, or null when the range is not a reference. */
	CellSpan getItemSpan() {
		CellAnchor anchor = range.getAnchor();
		if (anchor == null)
			return null;
		CellSpan span = new CellSpan();
		return anchor.fillSpan(span) ? span : null;
	}

	/** The sheet a formula's cells are on: the one it names, else the control's. */
	SheetModel sheetOf(CellAnchor anchor) {
		SheetModel sheet = anchor != null ? anchor.getSheet() : null;
		return sheet != null ? sheet : owner.sheet;
	}

	/** The text of item ref (from 0), or null past the last; add keeps an item without text as empty. */
	public ArrayFormula getEntry(int ref, boolean add) {
		CellSpan span = getItemSpan();
		if (span == null || ref < 0 || ref >= span.getRowCount() * span.getColCount())
			return add ? new ArrayFormula() : null;
		int row, col;
		if (span.getColCount() == 1) {
			row = span.getFirstRow() + ref;
			col = span.getFirstCol();
		} else {
			row = span.getFirstRow() + ref / span.getColCount();
			col = span.getFirstCol() + ref % span.getColCount();
		}
		String text = sheetOf(range.getAnchor()).getFormattedText(row, col);
		if (text == null)
			return add ? new ArrayFormula() : null;
		ArrayFormula entry = new ArrayFormula();
		entry.setText(text);
		return entry;
	}

	public int getItemCount() {
		CellSpan span = getItemSpan();
		return span == null ? 0 : span.getRowCount() * span.getColCount();
	}

	/** The selected item (from 0), or -1 for none. */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/** Reads the value from the linked cell: the number there is the selected item (from 1). */
	public void update() {
		CellAnchor anchor = link.getAnchor();
		CellSpan span = new CellSpan();
		if (anchor == null || !anchor.fillSpan(span))
			return;
		SheetModel sheet = sheetOf(anchor);
		int type = Math.abs(sheet.getType(span.getFirstRow(), span.getFirstCol())); // negative for a formula's value
		if (type == 1) {
			int value = (int) sheet.getNumber(span.getFirstRow(), span.getFirstCol());
			selectedIndex = value >= 1 && value <= getItemCount() ? value - 1 : -1;
			checked = (byte) (value == 1 ? 1 : 0);
		} else if (type == 3) {
			checked = (byte) (sheet.getCellBoolean(span.getFirstRow(), span.getFirstCol(), false) ? 1 : 0);
		} else if (type == 4) {
			checked = 2; // mixed, which setChecked writes as #N/A
		}
	}

	/** Selects item ref (from 0), or none with delete; the linked cell gets its number (from 1). */
	public void select(int ref, boolean delete) {
		selectedIndex = delete ? -1 : ref;
		writeLink(delete ? 0 : ref + 1, !delete);
	}

	/** Writes value into the linked cell; with clear false and value 0 the cell is cleared. */
	private void writeLink(int value, boolean keep) {
		CellAnchor anchor = link.getAnchor();
		CellSpan span = new CellSpan();
		if (anchor == null || !anchor.fillSpan(span))
			return;
		SheetModel sheet = sheetOf(anchor);
		if (keep || value != 0)
			sheet.setNumber(span.getFirstRow(), span.getFirstCol(), value);
		else
			sheet.clearRange(span.getFirstRow(), span.getFirstCol(), span.getFirstRow(), span.getFirstCol(), (short) 3);
	}

	/**
	 * The list data a control keeps: the items as last read from its model's range, the selected
	 * one, and the first item its list shows.
	 */
	/** The model's own reading of its cells, which a subclass's data reads through. */
	public void baseUpdate() {
		update();
	}

	public int getBaseCount() {
		return getItemCount();
	}

	public ArrayFormula getBaseEntry(int ref, boolean add) {
		return getEntry(ref, add);
	}

	public int getBaseSelection() {
		return getSelectedIndex();
	}

	public void baseSelect(int ref, boolean delete) {
		select(ref, delete);
	}

	public static class CellData {
		private final CellModelBase model;
		private ArrayFormula[] items = new ArrayFormula[0];
		private int selected = -1;
		private int start;
		/** The number of items the list shows at once. */
		public int lines = 8;

		public CellData(CellModelBase model) {
			this.model = model;
		}

		/** A copy for the copy of the control, in the copied model. */
		public Object clone(CopyContext context) {
			CellData copy = new CellData((CellModelBase) com.selnotia.biff.RefFormatter.equalsNullSafe((Copyable) model, context));
			copy.items = items.clone();
			copy.selected = selected;
			copy.start = start;
			copy.lines = lines;
			return copy;
		}

		public ArrayFormula getEntry(int ref, boolean add) {
			if (ref >= 0 && ref < items.length)
				return items[ref];
			return add ? new ArrayFormula() : null;
		}

		public int getItemCount() {
			return items.length;
		}

		public int getSelectedIndex() {
			return selected;
		}

		/** The first item the list shows. */
		public int getStart() {
			return start;
		}

		/** The item after the last one the list shows. */
		public int getEnd() {
			return Math.min(items.length, start + lines);
		}

		/**
		 * Reads the items and the value again from the model's cells (through the model's own
		 * reading, not a subclass's that hands it to this data).
		 */
		public void update() {
			model.baseUpdate();
			int n = model.getBaseCount();
			items = new ArrayFormula[n];
			for (int i = 0; i < n; i++)
				items[i] = model.getBaseEntry(i, true);
			selected = model.getBaseSelection();
			if (selected >= n)
				selected = -1;
			start = Math.max(0, Math.min(start, n - lines));
		}

		/** Selects item ref, or none with delete, keeping it in the part of the list shown. */
		public void select(int ref, boolean delete) {
			model.baseSelect(ref, delete);
			selected = delete ? -1 : ref;
			if (selected >= 0 && selected < start)
				start = selected;
			else if (selected >= start + lines)
				start = selected - lines + 1;
		}
	}
}
