package com.selnotia.picture;

import com.selnotia.graphics.FillFormat;
import com.selnotia.graphics.LineFormat;

/**
 * The marker of a series' points as the chart API sees it: its size in points, its style code,
 * whether it is automatic, its fill and line, and whether it is locked.
 */
public interface MarkerInfo
{
    void setSize(double points);

    int getSize();

    void setStyle(short style);

    short getStyle();

    boolean isAutomatic();

    boolean hasFill();

    boolean hasLine();

    FillFormat getFill();

    LineFormat getLine();

    boolean isDefaultColors();

    boolean isLocked();

    void setLocked(boolean locked);

    void refresh();
}
