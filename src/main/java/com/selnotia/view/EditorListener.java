package com.selnotia.view;

/**
 * Told when a text editor of a view becomes the active one (see CellEditor.editorActivated).
 */
public interface EditorListener {
    void editorActivated(TextControl source);
}
