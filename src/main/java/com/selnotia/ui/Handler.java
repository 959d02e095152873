package com.selnotia.ui;

import com.selnotia.view.InputHandler;
import com.selnotia.view.InputState;

/**
 * A mouse tool of a sheet view's handler (HandlerView): dragging, filling, editing text in an
 * object, selecting a range. findHandler asks the tools in turn whether they accept the press.
 */
public abstract class Handler extends InputState {
    protected Handler(InputHandler owner, short cursorType, boolean tracking) {
        super(owner, cursorType, tracking);
    }

    /** True when this tool takes the press at the current mouse position. */
    public boolean accepts() {
        return hitTest();
    }

    public boolean onPress() {
        return accepts();
    }
}
