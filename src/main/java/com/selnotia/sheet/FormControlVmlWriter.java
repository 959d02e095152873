package com.selnotia.sheet;

/**
 * Writes a form control of the sheet (a ComboEditor of another kind) as a VML shape with its
 * client data, as ControlVmlWriter writes it.
 */
public class FormControlVmlWriter extends ControlVmlWriter {
}
