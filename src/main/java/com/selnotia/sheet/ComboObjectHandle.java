package com.selnotia.sheet;

public class ComboObjectHandle extends ObjectHandle {

	/**
	 * The listener is built with this handle's own format copy, which exists once the base
	 * constructor returns.
	 */
	public ComboObjectHandle(DrawingContainer sheetView, String name) {
		super(sheetView, name);

		// listen for changes to combo boxes with assignment name
		this.listener = this.book.getCalcEngine().listenCombos(this.book, this.format);
	}

	@Override
	protected short flagCode(boolean start) {
		return start ? (short) 16388 : (short) -32764;
	}

}
