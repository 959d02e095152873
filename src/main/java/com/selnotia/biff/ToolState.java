/*
 * Holds the interaction state that created it and that state's sheet view; lastRow and lastCol
 * start at -1.
 */
package com.selnotia.biff;

import com.selnotia.print.InteractionState;

public class ToolState {

	InteractionState owner;
	protected SheetView view;

	private int lastRow = -1;
	private int lastCol = -1;

	protected ToolState(InteractionState owner, SheetView view) {
		this.owner = owner;
		this.view = view;
	}

}
