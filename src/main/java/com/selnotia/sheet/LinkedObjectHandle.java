/*
 * Object handle that sets no listener and only changes the pair of flag codes used when the model
 * is copied.
 */
package com.selnotia.sheet;

public class LinkedObjectHandle extends ObjectHandle {

	public LinkedObjectHandle(DrawingContainer sheetView, String name) {
		super(sheetView, name);
	}

	@Override
	protected short flagCode(boolean start) {
		return start ? (short) 16386 : (short) -32766;
	}

}
