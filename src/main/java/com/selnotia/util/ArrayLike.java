package com.selnotia.util;

/**
 * An object that stores its members in a growable array.
 */
public interface ArrayLike {
}
