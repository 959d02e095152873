package com.selnotia.ui;

import com.selnotia.sheet.DrawingContainer;

/**
 * Where an object of a sheet view comes from: the tool or handler that made it, and through it
 * the sheet view.
 */
public interface BookContext {
    DrawingContainer getContainer();
}
