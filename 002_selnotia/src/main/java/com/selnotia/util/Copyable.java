package com.selnotia.util;

/**
 * A copyable object that owns others: containers, books, sheets and their parts.
 */
public interface Copyable extends Copyable2 {
}
