package com.selnotia.biff;

/**
 * The link of a form control to a cell of its sheet: set on the cell, it is marked changed when
 * the cell changes, so that the control shows the cell's value again.
 */
public class LinkBinding extends RangeBinding {

	private final ControlObj control;

	public LinkBinding(SheetData sheet, CellRange2 cell, ControlObj control) {
		super(sheet, cell.getFirstRow(), cell.getFirstCol(), cell.getLastRow(), cell.getLastCol(), null, 0xfe);
		this.control = control;
	}

	/** The control linked to the cell. */
	public ControlObj getControl() {
		return control;
	}
}
