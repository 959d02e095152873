package com.selnotia.biff;

import com.selnotia.util.AbstractArray;
import com.selnotia.util.Constraint;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable;
import com.selnotia.util.MatrixCell;

import java.util.ArrayList;

/**
 * A reference of a control to cells of its sheet: the cell it is linked to, or the cells its
 * lines come from. The reference is a formula (assign); commit reads the values of the cells it
 * refers to, one a row, which the control shows (cellAt); setNumber writes a value back to the
 * first cell.
 */
public class ValueCell extends AbstractArray implements EvaluationSource {
	private final ShapeBase owner;
	private Evaluation current;
	private final CellRange2 area = new CellRange2();
	private boolean resolved;
	private final ArrayList<MatrixCell> values = new ArrayList<MatrixCell>();

	public ValueCell(ShapeBase owner) {
		this.owner = owner;
	}

	@Override
	public Copyable newInstance(CopyInfo info) {
		ValueCell copy = new ValueCell(owner);
		copy.copy(this, info);
		return copy;
	}

	@Override
	public void copy(Constraint source, CopyInfo info) {
		if (source instanceof ValueCell)
			copy((ValueCell) source, info);
	}

	/** Takes the reference and the values read of source. */
	public void copy(ValueCell source, CopyInfo info) {
		if (source == this)
			return;
		current = source.current;
		resolved = source.resolved;
		area.setBounds(source.area.getFirstRow(), source.area.getFirstCol(), source.area.getLastRow(),
				source.area.getLastCol());
		values.clear();
		for (MatrixCell m : source.values) {
			MatrixCell c = new MatrixCell();
			c.assign(m);
			values.add(c);
		}
	}

	public Evaluation getCurrent() {
		return current;
	}

	public void replaceCurrent(Evaluation current) {
		assign(current);
	}

	/** Refers to the cells of formula; their values are read on commit. */
	public void assign(Evaluation formula) {
		current = formula;
		values.clear();
		resolved = formula != null && formula.matches(area);
	}

	/** Whether the control refers to cells. */
	public boolean hasValue() {
		return current != null;
	}

	/** Reads the values of the cells referred to, those of the first column, one a row. */
	public void commit() {
		values.clear();
		SheetData sheet = getSheet();
		if (!resolved || sheet == null)
			return;
		int last = Math.min(area.getLastRow(), sheet.getRowLimit());
		for (int r = area.getFirstRow(); r <= last; r++) {
			MatrixCell m = new MatrixCell();
			sheet.loadCell(r, area.getFirstCol(), m);
			CellRecord cell = sheet.getCell(r, area.getFirstCol());
			if (cell != null && cell.format != null)
				m.setWriter(cell.format.getBorder());
			values.add(m);
		}
	}

	/** Forgets the values read. */
	public void reset() {
		values.clear();
	}

	/** The number of values read. */
	public int getRowCount() {
		return values.size();
	}

	/** The value read from the index-th row, or null. */
	public MatrixCell cellAt(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	/** The row of the first cell referred to, -1 for none. */
	public int getRow() {
		return resolved ? area.getFirstRow() : -1;
	}

	public int getColumn() {
		return resolved ? area.getFirstCol() : -1;
	}

	/** Writes a number into the first cell referred to. */
	public void setNumber(double value) {
		SheetData sheet = getSheet();
		if (resolved && sheet != null)
			sheet.setNumber(area.getFirstRow(), area.getFirstCol(), value);
	}

	private SheetData getSheet() {
		return owner != null ? owner.getSheet() : null;
	}
}
