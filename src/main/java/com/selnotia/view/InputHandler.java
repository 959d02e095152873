package com.selnotia.view;

import com.selnotia.m.TextInput;

/**
 * Gets the mouse and key input of a view and runs its mouse state machine: a press goes to the
 * first state that takes it (findState), and that state gets the drag and the release. Without an
 * active state the handler is in its idle state.
 */
public abstract class InputHandler implements PaintElement {
    private final Object target;
    private InputHandler parent;
    private Object context;
    private Object component;
    private InputState current;
    private final InputState idle;
    private int x, y;
    private int phase;
    private boolean pressed;
    private boolean canceled;
    private boolean active = true;

    protected InputHandler(Object target) {
        this.target = target;
        idle = new InputState(this, (short) 0, false) {
            public boolean consumesPress() {
                return false;
            }

            public boolean consumesRelease() {
                return false;
            }
        };
    }

    /** The object this handler acts for: the view wrapper or the sheet view. */
    private int color;

    /** The color the target of the handler is drawn in while it is handled (a palette slot). */
    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    /** A handler works for a live view: it is not copied with the book. */
    protected com.selnotia.util.Copyable createCopy(com.selnotia.biff.CopyContext context) {
        throw new UnsupportedOperationException("an input handler is not copied");
    }

    protected void copyFrom(com.selnotia.util.Copyable source, com.selnotia.biff.CopyContext context) {
        throw new UnsupportedOperationException("an input handler is not copied");
    }

    public Object getTarget() {
        return target;
    }

    public Object getContainer() {
        return target;
    }

    /** The component the last input came from. */
    public Object getComponent() {
        return component;
    }

    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }

    public InputHandler getParentHandler() {
        return parent;
    }

    public void setParentHandler(InputHandler parent) {
        this.parent = parent;
    }

    /** The handling of a press that no state takes; true when it was used. */
    public boolean handleDefault() {
        return parent != null && parent.handleDefault();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getPhase() {
        return phase;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Drops the current press: its state gets no more input. */
    public void cancel() {
        canceled = true;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The state in control: the one that took the current press, else the idle state. */
    public InputState getState() {
        return current != null ? current : idle;
    }

    public Object getSelection() {
        return current;
    }

    public void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public boolean isPressed() {
        return pressed;
    }

    /** The modifiers of the input, for the state that takes a press. */
    protected boolean isShiftDown() {
        return false;
    }

    protected boolean isControlDown() {
        return false;
    }

    /**
     * Puts the state that takes the press in states[0]; true when one was found. This handler has
     * no states of its own.
     */
    protected boolean findState(InputState[] states) {
        return false;
    }

    private void track(Object source, int x, int y) {
        this.component = source;
        this.x = x;
        this.y = y;
    }

    public boolean mousePressed(ViewComponent source, int x, int y) {
        track(source, x, y);
        canceled = false;
        InputState[] states = new InputState[1];
        if (active && findState(states) && states[0] != null) {
            current = states[0];
            current.begin(isShiftDown(), isControlDown());
            phase = 1;
            return current.activate();
        }
        current = null;
        phase = 0;
        return handleDefault();
    }

    public boolean mouseMoved(ViewComponent source, int x, int y) {
        track(source, x, y);
        if (current == null)
            return false;
        if (canceled)
            return true;
        phase = 2;
        return current.onMove();
    }

    public boolean mouseReleased(ViewComponent source, int x, int y) {
        track(source, x, y);
        InputState state = current;
        current = null;
        if (state == null)
            return false;
        phase = 3;
        boolean result = canceled || state.onRelease();
        phase = 0;
        return result;
    }

    public boolean mouseClicked(ViewComponent source, int x, int y) {
        track(source, x, y);
        return false;
    }

    /** A double click goes to the state that would take a press there (a cell edited in place, a column fitted). */
    public boolean mouseDoubleClicked(ViewComponent source, int x, int y) {
        track(source, x, y);
        InputState[] states = new InputState[1];
        return active && findState(states) && states[0] != null && states[0].onDoubleClick();
    }

    public boolean mouseEntered(ViewComponent source, int x, int y) {
        track(source, x, y);
        return false;
    }

    public boolean mouseExited(ViewComponent source, int x, int y) {
        track(source, x, y);
        return false;
    }

    public boolean keyPressed(ViewComponent source, int keyCode) {
        component = source;
        if (keyCode == java.awt.event.KeyEvent.VK_ESCAPE && current != null) {
            cancel();
            return true;
        }
        return false;
    }

    public boolean keyReleased(ViewComponent source, int keyCode) {
        component = source;
        return false;
    }

    public boolean keyTyped(ViewComponent source, char c) {
        component = source;
        return false;
    }

    /** True when the handler takes the focus that source got. */
    public boolean onFocusGained(ViewComponent source) {
        component = source;
        return active;
    }

    public void focusLost(ViewComponent source) {
        if (current != null)
            cancel();
    }

    public void textChanged(TextInput input) {
        component = input;
    }
}
