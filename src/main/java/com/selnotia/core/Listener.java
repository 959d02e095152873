package com.selnotia.core;

import java.util.EventListener;

/**
 * Told when the last hold on the shared book state is about to be given up.
 */
public interface Listener extends EventListener {

	void release();
}
