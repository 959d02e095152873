package com.selnotia.biff;

import com.selnotia.util.XlsException;

/**
 * What a listener handle is set on: it fires its listeners when the handle is let go without
 * having been notified, and is released with the handle.
 */
public interface ListenerTarget {

	void fire() throws XlsException;

	void release();
}
