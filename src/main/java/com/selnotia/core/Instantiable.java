package com.selnotia.core;

/**
 * An item of the model that makes an empty one of its own kind for a copy (newInstance) and is
 * filled from its source (copy).
 */
public interface Instantiable extends com.selnotia.util.Copyable, Constant {
}
