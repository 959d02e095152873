package com.selnotia.sheet;

import com.selnotia.core.Constant;
import com.selnotia.core.Instantiable;
import com.selnotia.core.ModelItem;
import com.selnotia.j.CellFormatFlags;
import com.selnotia.util.CopyInfo;

/**
 * The cell flags of a range format: the alignment of the text (horizontal, vertical, wrapped,
 * turned), whether the cells are merged, and their state. The option flag (the last line of
 * justified text aligned too) goes with the vertical alignment.
 */
public class CellFlags extends ModelItem implements CellOptions, CellFormatFlags {

	private short horizontal;
	private boolean wrap;
	private short vertical = 2;
	private boolean optionFlag;
	private short orientation;
	private boolean merged;
	private int cellState;

	public CellFlags(Object owner) {
		super(owner);
	}

	protected CellFlags(CellFlags pattern, CopyInfo copyInfo) {
		super(pattern, copyInfo);
	}

	@Override
	public Instantiable newInstance(CopyInfo copyInfo) {
		return new CellFlags(this, copyInfo);
	}

	@Override
	protected Tag[] getKinds() {
		return new Tag[] { HORIZONTAL, WRAP, VERTICAL, ORIENTATION, MERGE_CELLS, CELL_STATE };
	}

	public short getHorizontal() {
		return horizontal;
	}

	public void setHorizontal(short alignment) {
		horizontal = alignment;
		select(HORIZONTAL);
	}

	public boolean isWrap() {
		return wrap;
	}

	public void setWrap(boolean wrap) {
		this.wrap = wrap;
		select(WRAP);
	}

	public short getVertical() {
		return vertical;
	}

	public void setVertical(short alignment) {
		vertical = alignment;
		select(VERTICAL);
	}

	public short getOrientation() {
		return orientation;
	}

	public void setOrientation(short orientation) {
		this.orientation = orientation;
		select(ORIENTATION);
	}

	public boolean getOptionFlag() {
		return optionFlag;
	}

	public void setOptionFlag(boolean flag) {
		optionFlag = flag;
		select(VERTICAL);
	}

	/** Of the cell flags only the merging has a value. */
	public boolean onlyMerge() {
		return hasValue(MERGE_CELLS) && !hasValue(HORIZONTAL) && !hasValue(WRAP) && !hasValue(VERTICAL)
				&& !hasValue(ORIENTATION) && !hasValue(CELL_STATE);
	}

	public boolean isMerged() {
		return merged;
	}

	public void setMerged(boolean merged) {
		this.merged = merged;
		select(MERGE_CELLS);
	}

	public int getCellState() {
		return cellState;
	}

	public void setCellState(int state) {
		cellState = state;
		select(CELL_STATE);
	}

	@Override
	public void reset() {
		super.reset();
		horizontal = 0;
		wrap = false;
		vertical = 2;
		optionFlag = false;
		orientation = 0;
		merged = false;
		cellState = 0;
	}

	@Override
	public void copy(Constant source, CopyInfo copyInfo) {
		CellFlags from = (CellFlags) source;
		horizontal = from.horizontal;
		wrap = from.wrap;
		vertical = from.vertical;
		optionFlag = from.optionFlag;
		orientation = from.orientation;
		merged = from.merged;
		cellState = from.cellState;
		super.copy(source, copyInfo);
	}

	@Override
	protected boolean sameValues(Constant target) {
		CellFlags o = (CellFlags) target;
		return horizontal == o.horizontal && wrap == o.wrap && vertical == o.vertical && optionFlag == o.optionFlag
				&& orientation == o.orientation && merged == o.merged && cellState == o.cellState;
	}
}
