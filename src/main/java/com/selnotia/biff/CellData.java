package com.selnotia.biff;

import com.selnotia.Sheet;
import com.selnotia.print.PrintBase;
import com.selnotia.util.Constraint;
import com.selnotia.util.Copyable;
import com.selnotia.util.Copyable2;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.LocaleInfo;
import com.selnotia.util.MatrixCell;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * container class for cell-related data.
 */
public class CellData extends PrintBase {
	
	/**
	 * reference to shape displaying value
	 */
	private final transient ShapeBase owner;

	private final ValueCell valueCell;
	/**
	 * linked cell that receives the visible count and holds the linked value
	 */
	private ValueCell formulaCell;
	private ValueCell tempCell;
	private int rowCount = 0;
	private int visibleCount = 0;
	private byte boolValue = 0;
	private TextBuffer result = new TextBuffer();
	private String label;
	private int tag;
	private int extra;

	public int lowBound = 0;
	public int highBound = 0;
	public int stepSize = 0;

	public int scale = 1;
	public int decimals = 0;
	public int precision;
	public int alignment = 0;

	public boolean visible = true;
	public int flagValue = 0;
	public boolean flags[];

	/** The value of a scroll bar or spinner, the size of its page, its direction and its width. */
	public int value = 0;
	public int page = 0;
	public int horizontal = 0;
	public int scrollWidth = 0;
	/** The kind of a check box or option button, as its record numbers it. */
	private byte objectType;
	private int selectedIndex;

	protected CellData(CellData source, CopyInfo info) {
		super(source, info);
		this.owner = (ShapeBase) RefFormatter.equalsNullSafe((Copyable) source.owner, info);
		this.valueCell = (ValueCell) RefFormatter.equalsNullSafe(source.valueCell, info);
	}

	CellData(ShapeBase owner) {
		this.owner = owner;
		valueCell = new ValueCell(owner);
	}
	
	@Override
	protected Copyable2 copyWith(CopyInfo info) {
		return new CellData(this, info);
	}

	@Override
	protected void copyFrom(Constraint source, CopyInfo info) {
		super.copyFrom(source, info);

		CellData v = (CellData) source;
		valueCell.copy(v.valueCell, info);
		if (info.isFormulaKind()) {
			tempCell = v.formulaCell;
		} else if (info.isValueKind()) {
			formulaCell = v.tempCell;
		}
		if (v.formulaCell != null) {
			formulaCell = new ValueCell(owner);
			formulaCell.copy(v.formulaCell, info);
		} else {
			formulaCell = null;
		}
		rowCount = v.rowCount;
		visibleCount = v.visibleCount;

		result.copyFrom(v.result);
		copyFields(v);
	}

	protected void copyFields(CellData source) {
		this.label = source.label;
		tag = source.tag;
		extra = source.extra;
		boolValue = source.boolValue;
		visible = source.visible;
		lowBound = source.lowBound;
		highBound = source.highBound;
		stepSize = source.stepSize;
		scale = source.scale;
		decimals = source.decimals;
		precision = source.precision;
		alignment = source.alignment;
		flagValue = source.flagValue;
		if (source.flags != null) {
			int n = source.flags.length;
			flags = new boolean[n];
			System.arraycopy(source.flags, 0, flags, 0, n);
		}
	}

	/** The text the control shows. */
	public String getPrompt() {
		return label;
	}

	public int getObjectFlags() {
		return flagValue;
	}

	/** The formula of the cell the control is linked to, or null. */
	public Evaluation getLinkFormula() {
		return getFormulaResult();
	}

	/** The formula of the cells the items of a list come from, or null. */
	public Evaluation getRangeFormula() {
		return getValue();
	}

	public boolean isChecked() {
		return boolValue == 1;
	}

	public byte getObjectType() {
		return objectType;
	}

	public void setObjectType(byte type) {
		objectType = type;
	}

	/** The number of a list's items: the rows of the cells they come from (cLines of the XLS record). */
	public int getLineCount() {
		return getRowCount();
	}

	/** The item selected in a list, 0 for none. */
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		selectedIndex = index;
	}

	public ShapeBase getOwner() {
		return owner;
	}

	protected Evaluation getFormulaResult() {
		return (formulaCell != null ? formulaCell.getCurrent() : null);
	}

	protected TextBuffer renderValue(int labelPart, boolean emitText) {
		result.clear();

		if (labelPart > 0 && labelPart <= getRowCount()) {
			MatrixCell matrixCell = valueCell.cellAt(labelPart - 1);
			if (matrixCell != null) {
				LocaleInfo info = new LocaleInfo();
				matrixCell.render(info, getDisplayFlags());
				if (emitText) {
					info.emitString();
				}
				result.append(info);
			}
		}
		return result;
	}

	/** How the values of the control's lines are written: in the number formats of their cells. */
	protected int getDisplayFlags() {
		return 1;
	}

	protected int getRowCount() {
		return rowCount;
	}

	protected Evaluation getValue() {
		return (valueCell != null ? valueCell.getCurrent() : null);
	}

	protected int resolveVisibleCount() {
		if (formulaCell != null
				&& getSheet().getType(formulaCell.getRow(), formulaCell.getColumn()) == 1) {
			visibleCount = (int) getSheet().getNumber(formulaCell.getRow(), formulaCell.getColumn());
		}
		int count = getRowCount();
		if (visibleCount > count) {
			visibleCount = count;
		}
		return visibleCount;
	}

	private Sheet getSheet() {
		return (Sheet) owner.getSheet();
	}

	protected boolean isWritable() {
		return owner.flagged;
	}

	protected void clearValues() {
		valueCell.reset();
		if (formulaCell != null) {
			formulaCell.reset();
		}
	}

	protected void setFormula(Evaluation value, boolean evaluate) throws XlsException {
		if (formulaCell == null)
			formulaCell = new ValueCell(owner);
		formulaCell.assign(value);

		if (evaluate)
			formulaCell.commit();
		if (evaluate) {
			formulaCell.setNumber(visibleCount);
		}
	}

	protected void setRowCount(int count) {
		rowCount = count;
	}

	protected void setValue(Evaluation value, boolean evaluate) throws XlsException {
		valueCell.assign(value);

		if (evaluate) {
			valueCell.commit();
		}
		if (evaluate) {
			setRowCount(valueCell.getRowCount());
		}
	}

	protected void setVisibleCount(int visibleCount, boolean flag) {

		if (flag) {
			if (visibleCount > getRowCount()) {
				visibleCount = getRowCount();
			} else if (visibleCount < 0) {
				visibleCount = 0;
			}
		}
		this.visibleCount = visibleCount;
		if (formulaCell != null && !locked) {
			try {
				formulaCell.setNumber(this.visibleCount);
			} catch (XlsException e) {
				formulaCell = null;
			}
		}
	}

	public void setExtraFlags(int flagBits, boolean flags[]) {

		flagValue = flagBits;
		if (flags != null) {
			int n = flags.length;
			this.flags = new boolean[n];
			System.arraycopy(flags, 0, this.flags, 0, n);
		}
	}

	public void setWritable(boolean f) {
		owner.flagged = f;
	}

	public boolean locked = false;

	protected Evaluation getNthValue(int n) {
		int index = 0;
		if (valueCell != null) {
			if (valueCell.hasValue()) {
				if (index++ == n)
					return valueCell.getCurrent();
			}
		}
		if (formulaCell != null) {
			if (formulaCell.hasValue()) {
				if (index++ == n) {
					return formulaCell.getCurrent();
				}
			}
		}
		return null;
	}

	protected EvaluationSource getNthCell(int n) {
		int index = 0;
		if (valueCell != null) {
			if (valueCell.hasValue()) {
				if (index++ == n)
					return valueCell;
			}
		}
		if (formulaCell != null) {
			if (formulaCell.hasValue()) {
				if (index++ == n) {
					return formulaCell;
				}
			}
		}
		return null;
	}

	protected int countValues() {
		int n = 0;
		if (valueCell != null) {
			if (valueCell.hasValue()) {
				n++;
			}
		}
		if (formulaCell != null) {
			if (formulaCell.hasValue()) {
				n++;
			}
		}
		return n;
	}

	protected void setLabel(String label) {
		this.label = label;
	}

	protected String getLabel() {
		return label;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * return the locally stored boolean state
	 */
	public byte getBoolValue() {
		return boolValue;
	}

	/**
	 * read the boolean state from the linked cell: 0 false, 1 true, 2 #N/A
	 */
	public byte readBoolValue() {
		Evaluation r = getFormulaResult();
		if (r == null) {
			return boolValue;
		}
		CellRange2 cell = new CellRange2();
		if (r.matches(cell)) {
			int row = cell.getFirstRow();
			int col = cell.getFirstCol();
			String b = getSheet().getText(row, col);
			if (b != null) {
				if (b.equalsIgnoreCase("true")) {
					boolValue = 1;
				} else if (b.equalsIgnoreCase("#N/A")) {
					boolValue = 2;
				} else if (b.equalsIgnoreCase("false")) {
					boolValue = 0;
				}
			}
		}
		return boolValue;
	}

	/**
	 * set the locally stored boolean state
	 */
	public void setBoolValue(byte v) {
		boolValue = v;
	}

	/**
	 * store the boolean state and write it to the linked cell
	 */
	/**
	 * Writes the line selected (index, -1 for none) into the linked cell, as its number from 1
	 * (#N/A for none).
	 */
	public void writeIndexValue(int index) {
		Evaluation r = getFormulaResult();
		CellRange2 cell = new CellRange2();
		if (r == null || !r.matches(cell))
			return;
		SheetData sheet = (SheetData) getSheet();
		try {
			if (index >= 0)
				sheet.setNumber(cell.getFirstRow(), cell.getFirstCol(), index + 1);
			else
				sheet.setCell(cell.getFirstRow(), cell.getFirstCol(), new TextBuffer("#N/A"));
		} catch (XlsException e) {
			// the linked cell keeps its value
		}
	}

	public void writeBoolValue(byte v) {
		if (boolValue == v)
			return;
		boolValue = v;
		Evaluation r = getFormulaResult();
		if (r == null) {
			return;
		}
		CellRange2 cell = new CellRange2();
		if (r.matches(cell)) {
			int row = cell.getFirstRow();
			int col = cell.getFirstCol();
			SheetData sheet = (SheetData) getSheet();
			String b = "FALSE";
			if (v == 0) {
				b = "FALSE";
			} else if (v == 1) {
				b = "TRUE";
			} else if (v == 2) {
				b = "#N/A";
			}
			try {
				sheet.setCell(row, col, new TextBuffer(b));
			} catch (XlsException e) {
				// ignore
			}
		}
	}
}
