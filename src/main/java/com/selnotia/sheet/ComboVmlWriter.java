package com.selnotia.sheet;

import java.io.StringWriter;

import com.selnotia.shape.Shape;

/**
 * Writes a drop-down control whose list comes from cells (a ComboEditor with a formula) as a VML
 * shape with its client data, as ControlVmlWriter writes it.
 */
public class ComboVmlWriter extends ControlVmlWriter {
	/** A check box linked to a cell is written as a check box. */
	@Override
	public void writeShape(StringWriter s, Shape ao, DrawingPartWriter writer) {
		if (((ComboEditor) ao).controlType == 11)
			new CheckboxVmlWriter().writeShape(s, ao, writer);
		else
			super.writeShape(s, ao, writer);
	}
}
