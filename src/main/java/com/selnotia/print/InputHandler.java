package com.selnotia.print;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The mouse handler of a view with its own chrome (ChartView): on a press the state that takes it
 * (chooseState) gets the drag and the release. The states read the mouse event from here.
 */
public abstract class InputHandler {
    private final ChartView view;
    private InteractionState current;
    private MouseEvent event;
    private boolean canceled;
    private Component canvas;
    private boolean tooltips = true;

    protected InputHandler(ChartView view) {
        this.view = view;
    }

    public ChartView getView() {
        return view;
    }

    /** The event being handled. */
    MouseEvent getEvent() {
        return event;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Puts the state in control in state[0]; true when one was chosen. This handler has no states
     * of its own; subclasses offer theirs.
     */
    protected boolean chooseState(InteractionState[] state) {
        return false;
    }

    public InteractionState getState() {
        return current;
    }

    /** A press: the chosen state previews it, then starts its drag. */
    public boolean mousePressed(MouseEvent e) {
        event = e;
        canceled = false;
        InteractionState[] state = new InteractionState[1];
        if (!chooseState(state)) {
            current = null;
            return false;
        }
        current = state[0];
        current.button = e.getButton() == MouseEvent.NOBUTTON ? 0 : e.getButton() - 1;
        current.onPreview();
        return true;
    }

    public boolean mouseDragged(MouseEvent e) {
        event = e;
        return current != null && current.canDrag() && current.onDrag();
    }

    /** Without a press the states are asked only whether they are under the mouse, for the cursor. */
    public boolean mouseMoved(MouseEvent e) {
        event = e;
        if (current != null)
            return current.onDrag();
        InteractionState[] state = new InteractionState[1];
        return chooseState(state);
    }

    public boolean mouseReleased(MouseEvent e) {
        event = e;
        InteractionState state = current;
        current = null;
        return state != null && state.onFinish();
    }

    /** Drops the drag in progress, if its state lets it be cancelled. */
    public void cancel() {
        if (current != null && current.canCancel()) {
            canceled = true;
            current = null;
        }
    }

    boolean isDown(int mask) {
        return event != null && (event.getModifiersEx() & mask) != 0;
    }

    /** The component the view paints on, when it has one. */
    public Component getCanvas() {
        return canvas;
    }

    protected void setCanvas(Component canvas) {
        this.canvas = canvas;
    }

    public boolean showsTooltips() {
        return tooltips;
    }

    public void setShowsTooltips(boolean tooltips) {
        this.tooltips = tooltips;
    }

    /** Shows tip over the canvas. */
    public void showTooltip(Tooltip tip) {
        if (tooltips && canvas instanceof JComponent)
            ((JComponent) canvas).setToolTipText(tip.getText());
    }

    /** Takes tip away, if it is the one shown. */
    public void hideTooltip(Tooltip tip) {
        if (canvas instanceof JComponent && tip != null && tip.getText().equals(((JComponent) canvas).getToolTipText()))
            ((JComponent) canvas).setToolTipText(null);
    }
}
