/*
 * Style action that sets one fixed shape style on each format it is applied to; readFrom and
 * applyTo both mark the format modified, but only applyTo changes its style.
 */
package com.selnotia.sheet;

class ShapeStyleCommand extends StyleAction {
	com.selnotia.core.ShapeStyle target;

	ShapeStyleCommand(SheetModel sheet, CellRect ranges, com.selnotia.core.ShapeStyle target) {
		super(sheet, ranges);
		this.target = target;
	}

	@Override
	public void readFrom(ShapeProperties format) {
		// get from source
		format.modified = true;
	}

	@Override
	public void applyTo(ShapeProperties format) {
		// apply to target
		format.style = this.target;
		format.modified = true;
	}

}
