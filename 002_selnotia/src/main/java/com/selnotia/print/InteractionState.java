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

    protected InteractionState(InputHandler controller, short cursorType, boolean modal) {
        this.controller = controller;
        this.cursorType = cursorType;
        this.modal = modal;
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

    public boolean canCancel() {
        return true;
    }
}
