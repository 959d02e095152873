package com.selnotia.sheet;

/**
 * The kinds of the drawing objects a sheet's object factory makes (DrawingObjectFactory): an
 * embedded sheet object, such as a chart (WorkSheet), and a form control (ComboEditor).
 */
public interface FormControlType {
	short WORKSHEET = 5;
	short CONTROL = 20;
}
