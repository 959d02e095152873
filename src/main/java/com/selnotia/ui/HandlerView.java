package com.selnotia.ui;

import com.selnotia.sheet.SheetException;
import com.selnotia.sheet.DrawingContainer;
import com.selnotia.view.ComponentBase;
import com.selnotia.view.InputHandler;
import com.selnotia.view.InputState;
import com.selnotia.view.icons.Icon;

/**
 * The input handler of a sheet view (the cell editor is one): it picks the mouse tool for a press
 * (findHandler), reads the modifier keys from the view host, and keeps the changes that can be
 * undone.
 */
public abstract class HandlerView extends InputHandler {
    private final DrawingContainer view;
    private boolean undoEnabled = true;

    protected HandlerView(DrawingContainer view) {
        super(view);
        this.view = view;
    }

    /** The value of a range a formula typed in the view refers to; a handler that evaluates overrides it. */
    protected com.selnotia.engine.AreaValue evaluateArea(com.selnotia.engine.Area range) {
        throw new UnsupportedOperationException();
    }

    /** Assigns a value to a range; a handler that assigns overrides it. */
    protected void assignArea(com.selnotia.engine.Value start, com.selnotia.engine.Area end) {
        throw new UnsupportedOperationException();
    }

    /** The view host of the sheet view: the mouse position, the modifier keys, the locale. */
    public ComponentBase getHost() {
        return view.getHost();
    }

    /** The host that makes the view's objects (a SheetObjectFactory). */
    public ComponentBase getFactory() {
        return view.getHost();
    }

    /** The sheet view this handler works on. */
    public DrawingContainer getOpenContainer() {
        return view;
    }

    /** The sheet view the input came to: the tools work on it (the Swing component only hosts it). */
    @Override
    public Object getComponent() {
        return view;
    }

    /** The handler of the combo box button pressed, which gets the release. */
    private InputHandler pressedControl;

    /** A press on the button of a combo box of the sheet goes to the button's handler (it lists the items), in the box's pixels. */
    @Override
    public boolean mousePressed(com.selnotia.view.ViewComponent source, int x, int y) {
        com.selnotia.sheet.ComboHost control = view.controlAt(x, y);
        if (control == null)
            return super.mousePressed(source, x, y);
        pressedControl = (InputHandler) control.getPaint();
        return pressedControl.mousePressed(source, x - control.getSession().left, y - control.getSession().top);
    }

    @Override
    public boolean mouseReleased(com.selnotia.view.ViewComponent source, int x, int y) {
        if (pressedControl == null)
            return super.mouseReleased(source, x, y);
        ((com.selnotia.sheet.ComboEditor.DropButton) pressedControl.getTarget()).release();
        pressedControl = null;
        return true;
    }

    public boolean isShiftDown() {
        return getHost().isShiftPressed();
    }

    public boolean isControlDown() {
        return getHost().isCtrlPressed();
    }

    public boolean isAltDown() {
        return getHost().isAltPressed();
    }

    public boolean isMetaDown() {
        return getHost().isMetaPressed();
    }

    public boolean isUndoEnabled() {
        return undoEnabled;
    }

    public void setUndoEnabled(boolean enabled) {
        undoEnabled = enabled;
    }

    /** Commits a change made under an undo item; a null item, made with undo off, is left out. */
    public void commitUndo(UndoItem item) {
        if (item != null)
            item.release();
    }

    protected void throwSXException(short code) throws SheetException {
        throw new SheetException(code);
    }

    protected boolean findState(InputState[] states) {
        Handler[] found = new Handler[1];
        if (findHandler(found) && found[0] != null) {
            states[0] = found[0];
            return true;
        }
        return false;
    }

    /**
     * Puts the tool that takes the press in state[0]; true when one was found. The view itself
     * has no tools; subclasses add theirs.
     */
    protected boolean findHandler(Handler[] state) {
        return false;
    }

    // the sheet tabs: subclasses do the work

    protected abstract void promptSheetName(int sheetIndex);

    protected abstract void moveSheets(int index);

    protected abstract void copySheets(int index);

    protected abstract void addSheet();

    protected abstract String getAddSheetLabel();

    protected abstract Icon getAddSheetIcon();
}
