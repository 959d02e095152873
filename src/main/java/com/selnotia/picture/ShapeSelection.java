package com.selnotia.picture;

import java.util.ArrayList;

/**
 * The drawn objects selected on a sheet, the one in focus last; it belongs to the cell selection
 * of the sheet's view, which the file writers save it with.
 */
public class ShapeSelection implements com.selnotia.core.AuxItem {
	private final Object owner;
	private final ArrayList<DrawObject> shapes = new ArrayList<DrawObject>();

	public ShapeSelection(Object owner) {
		this.owner = owner;
	}

	/** The selection of cells this one belongs to. */
	public Object getOwner() {
		return owner;
	}

	public int size() {
		return shapes.size();
	}

	public DrawObject get(int i) {
		return shapes.get(i);
	}

	public void add(DrawObject shape) {
		if (!shapes.contains(shape))
			shapes.add(shape);
	}

	public void remove(DrawObject shape) {
		shapes.remove(shape);
	}

	/** Takes the shape out of the selection; with notify the owner is told. */
	public void remove(DrawObject shape, boolean notify) {
		remove(shape);
		if (notify && owner instanceof com.selnotia.biff.SelectionBase)
			((com.selnotia.biff.SelectionBase) owner).repaint();
	}

	/** Some shape is selected. */
	public boolean isAnySelected() {
		return !shapes.isEmpty();
	}

	public void clear() {
		shapes.clear();
	}
}
