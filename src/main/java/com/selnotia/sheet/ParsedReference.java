package com.selnotia.sheet;

/**
 * A reference text read for a sheet of the model: its sheet and areas, and what the model asks of
 * it (one cell, one area, the first cell and size of the first area).
 */
public class ParsedReference extends com.selnotia.biff.ParsedReference {

	public ParsedReference(com.selnotia.biff.ParsedReference source) {
		super(source.getSheet());
		for (int i = 0; i < source.getRangeCount(); i++)
			add(source.getRange(i));
	}

	@Override
	public SheetModel getSheet() {
		return super.getSheet() instanceof SheetModel ? (SheetModel) super.getSheet() : null;
	}

	/** The reference is one area. */
	public boolean isArea() {
		return getRangeCount() == 1;
	}

	/** The reference is one cell. */
	public boolean isCell() {
		return isArea() && getRowCount() == 1 && getColCount() == 1;
	}

	public int getRow() {
		return getRangeCount() > 0 ? getRange(0).getFirstRow() : -1;
	}

	public int getCol() {
		return getRangeCount() > 0 ? getRange(0).getFirstCol() : -1;
	}

	public int getRowCount() {
		return getRangeCount() > 0 ? getRange(0).getRowCount() : 0;
	}

	public int getColCount() {
		return getRangeCount() > 0 ? getRange(0).getColCount() : 0;
	}
}
