package com.selnotia.core;

/**
 * An object of the model that is copied as a whole with the sheet it belongs to, such as the
 * page settings of a sheet.
 */
public interface ModelObject extends Instantiable {
}
