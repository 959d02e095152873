package com.selnotia.util;

/**
 * A container whose elements are reached by index and copied element by element.
 */
public interface Indexable {
}
