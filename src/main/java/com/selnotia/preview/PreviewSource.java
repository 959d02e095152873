package com.selnotia.preview;

import com.selnotia.graphics.Session;

/**
 * A document whose pages a print preview shows (see the sheet printer): the layout of its pages,
 * the bounds of what is printed and of the printed content.
 */
public interface PreviewSource {
    PreviewLayout getLayout();

    Session getPrintBounds();

    Session getContentBounds();
}
