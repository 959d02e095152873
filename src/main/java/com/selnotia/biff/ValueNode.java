package com.selnotia.biff;

/**
 * A value of a book that listeners can be set on (a cell's or a name's value), as listener handles
 * name it.
 */
public interface ValueNode extends ListenerTarget {
}
