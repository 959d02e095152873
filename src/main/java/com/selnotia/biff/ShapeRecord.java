package com.selnotia.biff;

/**
 * The record of an object of a chart that a view context resolves a reference to; a context
 * without a window resolves none.
 */
public interface ShapeRecord
{
}
