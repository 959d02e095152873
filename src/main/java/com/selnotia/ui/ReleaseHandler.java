package com.selnotia.ui;

/**
 * Told when a change is released (committed); see ObjectHandle.setCallback.
 */
public interface ReleaseHandler extends UndoItem {
}
