package com.selnotia.drawing;

/**
 * What shows the drawing of a sheet and takes its callbacks: the sheet's cursor over its cells
 * (SheetImpl hands it out), through which the drawing finds its sheet.
 */
public interface DrawingHost {
}
