package com.selnotia.ui;

import com.selnotia.graphics.Session;
import com.selnotia.view.ViewComponent;

/**
 * Edits the text of an object in place over the sheet (see InPlaceEditor).
 */
public interface InPlaceHandler {
    /** True when the editor may be closed at once. */
    boolean canClose();

    /** Ends the edit, keeping the text when commit is true. */
    void stop(boolean commit);

    boolean isActive();

    boolean isEditingControl(ViewComponent source);

    /** Places the editor over the selection, in view pixels. */
    void updateSelection(Session session);
}
