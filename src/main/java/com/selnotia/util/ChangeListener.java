package com.selnotia.util;

import java.util.EventListener;

/** Listener notified about updates. */
public interface ChangeListener extends EventListener {

    /** Called on change event. */
    void onUpdate();
}
