package com.selnotia;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseWheelEvent;

import javax.swing.SwingUtilities;

/**
 * Passes the mouse wheel events of a view's components to the view, which the component
 * listeners of its EventForwarder do not get.
 */
class InputDispatcher implements AWTEventListener {
    private final AbstractSwingView owner;
    private boolean listening;

    InputDispatcher(AbstractSwingView owner) {
        this.owner = owner;
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_WHEEL_EVENT_MASK);
            listening = true;
        } catch (Throwable e) {
            listening = false;
        }
    }

    public void eventDispatched(AWTEvent event) {
        if (!(event instanceof MouseWheelEvent) || owner.getContainer() == null)
            return;
        Object src = event.getSource();
        if (src instanceof Component && SwingUtilities.isDescendingFrom((Component) src, owner.getContainer()))
            owner.dispatchInput((MouseWheelEvent) event);
    }

    void dispose() {
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            listening = false;
        }
    }
}
