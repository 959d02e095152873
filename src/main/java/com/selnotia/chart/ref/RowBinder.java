package com.selnotia.chart.ref;

import com.selnotia.biff.CellRange2;
import com.selnotia.biff.SelectionBase;

import java.util.ArrayList;

/**
 * Binds the ranges a row source comes from into the ranges painted over a selection; complete
 * has the selections repainted once all are bound.
 */
public class RowBinder {
	private final ArrayList<SelectionBase> bound = new ArrayList<SelectionBase>();

	public void bindRow(CellRange2 source, SelectionBase selection, SelectionBase ranges) {
		ranges.addRange(source);
		if (!bound.contains(selection))
			bound.add(selection);
	}

	public void complete() {
		for (SelectionBase s : bound)
			s.repaint();
		bound.clear();
	}
}
