/*
 * Text widget contract covering characters and content, selection, editability, listeners and
 * child removal, plus a kind code, for which TextEditor returns 1.
 */
package com.selnotia.view;

public interface TextComponent2 extends Widget {

    char charAt (int index);

    int getSelectionStart();

    int getSelectionEnd();

    String getText();

    int indexOf2(char ch);

    void setText(String text);

    void select(int start, int end);

    void setSelectionEnd(int selectionEnd);

    void setTextIfChanged(String text);

    int getKind();

    void setEditable(boolean value);

    boolean isEditable();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void removeChild(TextComponent2 child);
}
