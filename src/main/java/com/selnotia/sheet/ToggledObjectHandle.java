/*
 * Object handle that listens for object changes only when built with on set, and supplies its own
 * pair of flag codes for model copies.
 */
package com.selnotia.sheet;

public class ToggledObjectHandle extends ObjectHandle {

	public ToggledObjectHandle(DrawingContainer sheetView, String name, boolean on) {
		super(sheetView, name);

		if (on) {
			// listen for changes to toggles with assignment name
			this.listener = this.book.getCalcEngine().listenObjects(this.book);
		}
	}

	@Override
	protected short flagCode(boolean start) {
		return start ? (short) 16387 : (short) -32765;
	}

}
