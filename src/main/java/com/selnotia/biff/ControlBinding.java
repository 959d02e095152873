package com.selnotia.biff;

/**
 * Binds a form control read from a file to what it stands for on its sheet (its linked cell, the
 * auto filter column it drops down for), the first time the control is needed.
 */
public interface ControlBinding {

	/** Binds the control, the object objectId of sheet sheetNo, unless it is bound already. */
	void ensureBound(int sheetNo, int objectId);

	/** Forgets the binding, so that the next ensureBound binds again. */
	void reset();
}
