package com.selnotia.sheet;

public class PlainObjectHandle extends ObjectHandle {

	public PlainObjectHandle(DrawingContainer sheetView, String name) {
		super(sheetView, name);

		// listen for changes to objects with an assignment name
		this.listener = this.book.getCalcEngine().listenObjects(this.book);
	}

	/**
	 * Returns the same pair as the base class.
	 */
	@Override
	protected short flagCode(boolean start) {
		return start ? (short) 16385 : (short) -32767;
	}

}
