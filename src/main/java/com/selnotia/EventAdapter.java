package com.selnotia;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;

/**
 * Tells a view when its container comes on screen, so that a repaint asked for before it could
 * paint is done then.
 */
class EventAdapter implements AWTEventListener {
    private final AbstractSwingView owner;
    private boolean listening;

    EventAdapter(AbstractSwingView owner) {
        this.owner = owner;
        try {
            Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.HIERARCHY_EVENT_MASK);
            listening = true;
        } catch (Throwable e) {
            listening = false;
        }
    }

    public void eventDispatched(AWTEvent event) {
        if (event instanceof HierarchyEvent) {
            HierarchyEvent e = (HierarchyEvent) event;
            if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0
                    && e.getComponent() == owner.getContainer() && e.getComponent().isShowing())
                owner.scheduleRedraw();
        }
    }

    void dispose() {
        if (listening) {
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
            listening = false;
        }
    }
}
