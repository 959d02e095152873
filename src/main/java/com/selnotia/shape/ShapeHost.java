/*
 * Supplies a node's sheet data and palette settings, and resolves a ShapeState to its
 * recalculation listener.
 */
package com.selnotia.shape;

import com.selnotia.core.Node;
import com.selnotia.core.Sheet2;
import com.selnotia.graphics.Palette;
import com.selnotia.sheet.ShapeRecalcListener;

public interface ShapeHost extends Node {
	public Sheet2 getSheetData();

	public Palette getSettingsData();
	
	public ShapeRecalcListener resolveState(ShapeState i);
}
