package com.selnotia.view;

/**
 * What paints a form control shape in a view (see ShapeEditor.createPaint).
 */
public interface PaintElement {
    /** The color the element paints in, a palette slot or a 0xRRGGBB value. */
    void setColor(int color);
}
