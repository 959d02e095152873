package com.selnotia.view;

import com.selnotia.util.TextBuffer;

import java.awt.Component;
import java.awt.Font;

/**
 * The editor of the text of an object (a text box, a comment) shown in place over it (see
 * InPlaceEditor).
 */
public interface EditorControl {
    /** Makes the editor's component; called once, before it is shown. */
    void init();

    Component getComponent();

    /** The view component the editor gets its input through. */
    ViewComponent getView();

    void setHost(EditorHost host);

    /** Stops editing for host; the editor is not used again. */
    void detach(EditorHost host);

    void setToolbarVisible(boolean visible);

    /** The font the text is shown in where it sets none. */
    void applyDefaults(Font font);

    /** Shows text for editing. */
    void loadText(TextBuffer text);

    /** Puts the edited text into text. */
    void storeText(TextBuffer text);

    /** The caret position. */
    int getCursor();

    void setCursor(int position);

    /**
     * Places the editor at x, y, width, height, within the area of the selection that is being
     * edited.
     */
    void layout(int x, int y, int width, int height, int selX, int selY, int selWidth, int selHeight);

    void requestFocus();
}
