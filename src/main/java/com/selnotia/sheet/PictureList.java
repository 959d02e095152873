package com.selnotia.sheet;

/**
 * Pictures a sheet holds apart from its drawing (read from a legacy drawing part, waiting to be
 * placed, or shown in its headers and footers), by index.
 */
public interface PictureList {

	int size();

	com.selnotia.picture.PictureObj get(int index);
}
