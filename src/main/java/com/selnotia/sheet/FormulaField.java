package com.selnotia.sheet;

import com.selnotia.view.TextControl;

/**
 * A field of the formula bar the active cell is shown and edited in.
 */
public interface FormulaField extends TextControl {
	/** Makes the field the one edited in; false when it cannot take the edit. */
	boolean activate();
}
