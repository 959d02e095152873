package com.selnotia.base;

/**
 * Where a drawing layer a sheet's host makes stands among the layers of its view (the sheet
 * itself, or a layer drawn over it).
 */
public interface Location {
}
