package com.selnotia.ui;

/**
 * A change kept so that it can be undone: release commits it, dispose drops it.
 */
public interface UndoItem {
    void release();

    void dispose();
}
