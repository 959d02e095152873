package com.selnotia.print;

import com.selnotia.draw.DirtyRect;
import com.selnotia.draw.LayoutUtil;
import com.selnotia.view.LayoutRequest;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * One state of a view's mouse handler (InputHandler): dragging a tab, a splitter or the zoom
 * slider. onPress tells whether the state is under the mouse; the state that takes a press gets
 * onPreview, then onStart, onDrag for each move and onFinish on the release. The state reads the
 * mouse event from its handler.
 */
public abstract class InteractionState {
    protected final InputHandler controller;
    private final short cursorType;
    private final boolean modal;
    /** The layout policy of the state, if any (see ToolController.getHint). */
    protected LayoutRequest.Policy hint;
    private boolean started;
    /** The button of the press this state took: 0 the left one, 1 the middle, 2 the right. */
    protected int button;

    protected InteractionState(InputHandler controller, short cursorType, boolean modal) {
        this.controller = controller;
        this.cursorType = cursorType;
        this.modal = modal;
    }

    /** A state with a layout policy of its own. */
    protected InteractionState(InputHandler controller, short cursorType, boolean modal, LayoutRequest.Policy hint) {
        this(controller, cursorType, modal);
        this.hint = hint;
    }

    public ChartView getView() {
        return controller.getView();
    }

    public int getX() {
        MouseEvent e = controller.getEvent();
        return e == null ? 0 : e.getX();
    }

    public int getY() {
        MouseEvent e = controller.getEvent();
        return e == null ? 0 : e.getY();
    }

    /** The pointer's position, as getX and getY. */
    public int x() {
        return getX();
    }

    public int y() {
        return getY();
    }

    /** True while a button is held down. */
    public boolean isMousePressed() {
        MouseEvent e = controller.getEvent();
        return e != null && (e.getModifiersEx() & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK
                | InputEvent.BUTTON3_DOWN_MASK)) != 0;
    }

    /** True while this state's drag is in progress. */
    public boolean isTracking() {
        return started;
    }

    public int getClickCount() {
        MouseEvent e = controller.getEvent();
        return e == null ? 0 : e.getClickCount();
    }

    public boolean isShiftDown() {
        return controller.isDown(InputEvent.SHIFT_DOWN_MASK);
    }

    public boolean isControlDown() {
        return controller.isDown(InputEvent.CTRL_DOWN_MASK);
    }

    public boolean isPopupTrigger() {
        MouseEvent e = controller.getEvent();
        return e != null && e.isPopupTrigger();
    }

    public boolean isCanceled() {
        return controller.isCanceled();
    }

    /** True for a state that keeps the mouse until the release. */
    public boolean isModal() {
        return modal;
    }

    public short getCursorType() {
        return cursorType;
    }

    public void setCursor(short cursor) {
        getView().setCursorType(cursor);
    }

    // what a layout request made in this state is about (see LayoutRequest)

    public Object getTarget() {
        return getView();
    }

    public LayoutRequest.Policy getPolicy() {
        return hint;
    }

    public int getWidth() {
        return getView().getWidth();
    }

    public int getHeight() {
        return getView().getHeight();
    }

    public DirtyRect getBounds() {
        return new DirtyRect(0, 0, getView().getWidth(), getView().getHeight());
    }

    // the hooks of the state machine; a state overrides those it uses

    /** True when this state is under the mouse and takes the press. */
    public boolean onPress() {
        return hitTest();
    }

    public boolean hitTest() {
        return false;
    }

    /** The press was taken: a click resets, else the drag starts. */
    public boolean onPreview() {
        if (getClickCount() > 1)
            return applyDefaultZoom();
        return onStart();
    }

    public boolean onStart() {
        started = true;
        return captureDragOffset();
    }

    public boolean onDrag() {
        return started && updateZoomFromDrag();
    }

    public boolean onFinish() {
        started = false;
        return true;
    }

    public boolean applyDefaultZoom() {
        return false;
    }

    public boolean captureDragOffset() {
        return false;
    }

    public boolean updateZoomFromDrag() {
        return false;
    }

    /** Draws the feedback of the state. */
    public void paint(LayoutUtil layout) {
    }

    public boolean canDrag() {
        return modal;
    }

    /** A click: the press and release at one point. */
    public boolean onClick() {
        return onFinish();
    }

    /** The mouse moved: a drag while a button is held down. */
    public boolean onMove() {
        return onDrag();
    }

    public boolean onRelease() {
        return onFinish();
    }

    /** The tool tip of the state at the pointer, or null. */
    public String getToolTip() {
        return null;
    }

    /** True when the state takes the events at the pointer. */
    public boolean canHandle() {
        return hitTest();
    }

    /** True when no other state may take the events while this one has them. */
    public boolean isExclusive() {
        return modal;
    }

    /** Shows the cursor of what lies under the pointer. */
    public void setHover(short cursor) {
        setCursor(cursor);
    }

    /** A request to lay out the target of the state in role. */
    protected LayoutRequest createRequest(LayoutRequest.Role role) {
        return new LayoutRequest(this, role);
    }

    public boolean canCancel() {
        return true;
    }
}
