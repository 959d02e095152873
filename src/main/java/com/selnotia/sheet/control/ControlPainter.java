package com.selnotia.sheet.control;

/**
 * The data of a control that paints the control itself (an ActiveX control) rather than being
 * written as a form control's VML shape.
 */
public interface ControlPainter {

	/** Paints the control into bounds of g. */
	void paintControl(java.awt.Graphics2D g, java.awt.Rectangle bounds);
}
