package com.selnotia.graphics;

import com.selnotia.paint.Fill;
import com.selnotia.paint.LineStyle;

/**
 * The fill, line and shadow of a chart part, as a writer reads them.
 */
public interface ShapePropertySource
{
    boolean hasFill();

    Fill getFill();

    boolean hasLine();

    LineStyle getLine();

    boolean hasShadow();

    /**
     * True when the part is formatted as its kind is by default.
     */
    boolean isDefault();
}
