package com.selnotia.sheet;

/**
 * A defined name resolved for a cell of a sheet: the name and the cells it refers to from there.
 */
public class NameFormula {

	private final DefinedName name;
	private final SheetModel sheet;

	NameFormula(DefinedName name, SheetModel sheet) {
		this.name = name;
		this.sheet = sheet;
	}

	public DefinedName getName() {
		return name;
	}

	/** The first area the name refers to, on its sheet; null when it refers to no cells. */
	public CellRange getRange() {
		RangeList list = new RangeList();
		name.getRanges(sheet, list);
		if (list.size() == 0)
			return null;
		CellRect r = list.get(0);
		SheetModel on = name.sheet != null ? name.sheet : sheet;
		return new CellRange(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol(), on);
	}
}
