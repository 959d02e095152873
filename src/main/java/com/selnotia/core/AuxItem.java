package com.selnotia.core;

/**
 * An item that an AuxHolder makes for its owner.
 */
public interface AuxItem {
}
