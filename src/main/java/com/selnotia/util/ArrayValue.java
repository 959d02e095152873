package com.selnotia.util;

/**
 * A copyable object that holds other objects and releases them when it is disposed of.
 */
public interface ArrayValue extends Copyable {
}
