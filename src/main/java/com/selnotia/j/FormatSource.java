package com.selnotia.j;

/**
 * What a format's colors and fonts are read against: the shared state its fonts belong to and
 * the palette of its book.
 */
public interface FormatSource {

	com.selnotia.core.Sheet2 getContext();

	com.selnotia.graphics.Palette getStyleTable();
}
