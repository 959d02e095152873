package com.selnotia.picture;

/**
 * Something with a place on a sheet, such as the bounds of a drawn object.
 */
public interface Bounded
{
}
