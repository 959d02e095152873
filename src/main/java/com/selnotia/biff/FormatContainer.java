package com.selnotia.biff;

/**
 * What holds the property sets of a format (its borders): it gives the colors they name by
 * palette index their RGB.
 */
public interface FormatContainer extends com.selnotia.draw.PropertyOwner {
}
