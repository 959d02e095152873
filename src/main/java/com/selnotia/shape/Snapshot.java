package com.selnotia.shape;

import com.selnotia.util.Copyable;

/**
 * A copyable state of a book's drawing layer, which a ShapeState keeps as a backup and copies
 * back.
 */
public interface Snapshot extends Copyable
{
    ShapeView getView();
}
