package com.selnotia.view;

import java.awt.Component;
import java.awt.Dimension;

/**
 * The text editor shown over a cell while it is edited in place. It sizes itself to its text
 * within the bounds of the cell and the clip of the view.
 */
public interface PopupEditor extends TextControl {
    /** The component to add to the view. */
    Component getComponent();

    Dimension getPreferredSize();

    void setBounds(int x, int y, int width, int height);

    /** The cell being edited, by its edges in view pixels. */
    void setCellBounds(int left, int top, int right, int bottom);

    /** The part of the view the editor may grow into. */
    void setClip(int x, int y, int width, int height);

    void setEditable(boolean editable);

    /** The one listener told when the editor becomes active. */
    void setListener(EditorListener listener);
}
