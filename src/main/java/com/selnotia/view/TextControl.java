package com.selnotia.view;

/**
 * A text field of a view: the formula bar or the editor over a cell. Positions are character
 * indexes into its text.
 */
public interface TextControl {
    String getText();

    void setText(String text);

    /** Replaces the selection with text, leaving the caret after it. */
    void insert(String text);

    int getSelectionStart();

    int getSelectionEnd();

    void select(int start, int end);

    void setCaret(int position);

    /** The index of the first ch in the text, or -1. */
    int indexOf(char ch);

    boolean hasFocus();

    void requestFocus();

    void addListener(EditorListener listener);

    void removeListener(EditorListener listener);
}
