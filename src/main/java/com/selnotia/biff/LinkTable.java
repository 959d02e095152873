package com.selnotia.biff;

import java.util.ArrayList;

/**
 * The links of a sheet's form controls to its cells: binding a control (through the recipe it was
 * read with) sets a binding on its linked cell.
 */
public class LinkTable {

	private final SheetData sheet;
	private final ArrayList<LinkBinding> links = new ArrayList<LinkBinding>();

	public LinkTable(SheetData sheet) {
		this.sheet = sheet;
	}

	/**
	 * Binds the control of the recipe to the cell its link formula refers to; null when the
	 * control has no linked cell (prepareLink found none).
	 */
	public LinkBinding bind(ControlObj.Recipe recipe) {
		CellRange2 cell = recipe.getLinkRange();
		if (cell == null)
			return null;
		LinkBinding binding = new LinkBinding(sheet, cell, recipe.record);
		binding.setRange(sheet, true);
		links.add(binding);
		return binding;
	}

	/** Takes the links of the control off the sheet. */
	public void unbind(ControlObj control) {
		for (int i = links.size(); --i >= 0;)
			if (links.get(i).getControl() == control) {
				links.get(i).detach(sheet, false);
				links.remove(i);
			}
	}

	public int size() {
		return links.size();
	}

	public LinkBinding get(int index) {
		return links.get(index);
	}
}
