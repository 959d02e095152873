package com.selnotia.core;

import com.selnotia.util.Copyable2;

/**
 * A copyable object of the book's shared state, copied within a CopyContext.
 */
public interface Instance extends Copyable2 {
}
