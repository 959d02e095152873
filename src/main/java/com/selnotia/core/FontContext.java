package com.selnotia.core;

/**
 * What fonts are made in: the shared state a book's fonts belong to.
 */
public interface FontContext {

	Sheet2 getFontOwner();
}
