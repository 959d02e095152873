package com.selnotia.view;

/**
 * The options a sheet view is made with (see SheetObjectFactory.createSheetView).
 */
public interface ViewOptions {
}
