package com.selnotia.biff;

/**
 * The drawing layer of a sheet's view, which the views of its shapes are shown for: it draws
 * them again and says whether they may be changed.
 */
public interface SheetDrawing extends com.selnotia.drawing.SheetDrawingHost {
}
