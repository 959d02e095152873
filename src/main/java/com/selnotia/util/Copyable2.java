package com.selnotia.util;

/**
 * A copyable object whose copies are of its own kind: the engine's copyable values, records and
 * containers.
 */
public interface Copyable2 extends Copyable {
}
