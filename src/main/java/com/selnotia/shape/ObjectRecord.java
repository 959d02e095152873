package com.selnotia.shape;

/**
 * The record a drawn object of a sheet is made from: its place on the sheet (see
 * record.ObjectCreator, which is the same under the loader's name).
 */
public interface ObjectRecord extends com.selnotia.record.ObjectCreator {
}
