package com.selnotia.core;

/**
 * An object that the copies of what holds it share, unless the copy context maps it to a copy of
 * its own (see FormulaWriter.findCopy).
 */
public interface SharedObject extends com.selnotia.util.Copyable {
}
