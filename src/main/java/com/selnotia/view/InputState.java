package com.selnotia.view;

/**
 * One state of an input handler's mouse state machine, such as selecting a range or pressing a
 * button. On a press the handler asks its states in turn (onPress, or isOver for a state that is
 * only hit-tested) and the one that accepts gets the drag (onMove, onUpdate) and the release
 * (onRelease). The state reads the mouse position and the modifier keys from its handler.
 */
public abstract class InputState {
    protected final InputHandler handler;
    private final short cursorType;
    private final boolean tracking;
    private short attributes;
    protected boolean shiftDown;
    protected boolean controlDown;

    protected InputState(InputHandler handler, short cursorType, boolean tracking) {
        this.handler = handler;
        this.cursorType = cursorType;
        this.tracking = tracking;
    }

    /** Called by the handler when this state takes a press, with the current modifiers. */
    void begin(boolean shift, boolean control) {
        shiftDown = shift;
        controlDown = control;
    }

    public int getX() {
        return handler.getX();
    }

    public int getY() {
        return handler.getY();
    }

    /** The view component the handler gets its input from. */
    public Object getComponent() {
        return handler.getComponent();
    }

    /** The container view the handler works on. */
    public Object getContainer() {
        return handler.getContainer();
    }

    /** The object the handler acts on, such as the button of a button handler. */
    public Object getTarget() {
        return handler.getTarget();
    }

    public boolean isCanceled() {
        return handler.isCanceled();
    }

    /** True while the handler is not active, so that this state should not take input. */
    public boolean isInactive() {
        return !handler.isActive();
    }

    /** The phase of the current press: 1 pressed, 2 dragging, 3 released, 0 none. */
    public int getPhase() {
        return handler.getPhase();
    }

    public short getAttributes() {
        return attributes;
    }

    public void setAttributes(short attributes) {
        this.attributes = attributes;
    }

    /** The cursor shown while this state is active, an index into the host's cursors. */
    public short getCursorType() {
        return cursorType;
    }

    /** True when the state follows the mouse while the button is down. */
    public boolean isTracking() {
        return tracking;
    }

    public boolean isAutoScroll() {
        return tracking;
    }

    public boolean isDoubleClickEnabled() {
        return true;
    }

    public boolean consumesDoubleClick() {
        return false;
    }

    public boolean consumesPress() {
        return true;
    }

    public boolean consumesRelease() {
        return true;
    }

    public boolean consumesMove() {
        return tracking;
    }

    // the hooks of the state machine

    /** Asked on a press: true when this state takes the press. */
    public boolean onPress() {
        return false;
    }

    /** A double click on what the state is over; true when the state acted on it. */
    public boolean onDoubleClick() {
        return false;
    }

    /** Asked while the mouse moves with no button down: true when the state is under the mouse. */
    public boolean onHover() {
        return hitTest();
    }

    public boolean hitTest() {
        return false;
    }

    /** A hit test for a state that is offered only when no other state took the press. */
    public boolean isOver() {
        return hitTest();
    }

    /** Runs the state's action for the press it took. */
    public boolean activate() {
        return onPress();
    }

    public boolean onMove() {
        return onUpdate();
    }

    public boolean onUpdate() {
        return true;
    }

    public boolean onRelease() {
        return true;
    }

    public boolean usesHighlight() {
        return false;
    }

    public boolean bypassesCache() {
        return false;
    }
}
