package com.selnotia.biff;

import java.util.ArrayList;

/**
 * The form controls of a sheet that the sheet itself puts on its cells: the drop-downs of its auto
 * filter and of its pivot tables' fields. They are drawn objects of the sheet's drawing (made
 * when the sheet has none yet), so the views draw them and the writers write them.
 */
public class ControlList {

	private final SheetData sheet;
	private final ArrayList<ControlObj> controls = new ArrayList<ControlObj>();

	public ControlList(SheetData sheet) {
		this.sheet = sheet;
	}

	public SheetData getSheet() {
		return sheet;
	}

	/**
	 * The drawing the controls are objects of: the sheet's, made when it has none (a sheet of the
	 * model's, whose objects its views show, gives its own drawing).
	 */
	public com.selnotia.picture.Drawing getDrawing() {
		com.selnotia.picture.Drawing d = sheet.getDrawingData();
		if (d == null) {
			d = sheet instanceof com.selnotia.sheet.SheetModel ? ((com.selnotia.sheet.SheetModel) sheet).getPrimaryDrawing()
					: new com.selnotia.picture.Drawing(null, sheet);
			sheet.setDrawingData(d);
		}
		return d;
	}

	/** Puts the control on the sheet: in the list and among the objects of the drawing. */
	public void addControl(ControlObj control) {
		if (!controls.contains(control))
			controls.add(control);
		getDrawing().getObjects().register(control);
	}

	/** Takes the control off the sheet, with its link to a cell. */
	public void removeControl(ControlObj control) {
		controls.remove(control);
		com.selnotia.picture.Drawing d = sheet.getDrawingData();
		if (d != null)
			d.getObjects().unregister(control);
		sheet.getLinkTable().unbind(control);
	}

	public void add(ControlObj control) {
		addControl(control);
	}

	public void remove(ControlObj control) {
		removeControl(control);
	}

	public boolean contains(ControlObj control) {
		return controls.contains(control);
	}

	public int size() {
		return controls.size();
	}

	public ControlObj get(int index) {
		return controls.get(index);
	}
}
