package com.selnotia.xml;

/**
 * The state of the part being read that a control importer receives beside the element it
 * imports. Importers called from a VML drawing get none, as that reader keeps its state itself.
 */
public class ReadContext {
}
