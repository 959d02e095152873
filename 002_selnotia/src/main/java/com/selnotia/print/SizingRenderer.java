package com.selnotia.print;

/**
 * Draws the sizing handles of a shape's view at the view's scale.
 */
public interface SizingRenderer {
}
