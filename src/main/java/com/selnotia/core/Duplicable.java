package com.selnotia.core;

/**
 * An object that copies itself through a copy context (the copies of sheet objects); a Copyable
 * under the name the sheet objects give it.
 */
public interface Duplicable extends com.selnotia.util.Copyable {
}
