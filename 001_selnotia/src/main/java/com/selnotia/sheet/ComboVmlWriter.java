package com.selnotia.sheet;

/**
 * Writes a drop-down control whose list comes from cells (a ComboEditor with a formula) as a VML
 * shape with its client data, as ControlVmlWriter writes it.
 */
public class ComboVmlWriter extends ControlVmlWriter {
}
