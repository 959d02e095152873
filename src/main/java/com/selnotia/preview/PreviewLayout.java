package com.selnotia.preview;

import com.selnotia.graphics.Canvas;

/**
 * The layout of the printed page that is being shown or printed: it paints the cells of the page
 * on a canvas, within the clip it was set to.
 */
public interface PreviewLayout {
    void paint(Canvas canvas);
}
