package com.selnotia.core;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;

/**
 * Delivers events to a list of listeners. Listeners added or removed while an event is being
 * delivered take effect at the next flush.
 */
public abstract class Multicaster {

	private final ArrayList listeners = new ArrayList();
	private final ArrayList pending = new ArrayList();
	private int firing;

	protected abstract void dispatch(EventListener listener, EventObject event);

	public synchronized void add(EventListener listener) {
		if (firing > 0)
			pending.add(new Object[] { Boolean.TRUE, listener });
		else if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void remove(EventListener listener) {
		if (firing > 0)
			pending.add(new Object[] { Boolean.FALSE, listener });
		else
			listeners.remove(listener);
	}

	public void fire(EventObject event) {
		Object[] targets;
		synchronized (this) {
			targets = listeners.toArray();
			firing++;
		}
		try {
			for (int i = 0; i < targets.length; i++)
				dispatch((EventListener) targets[i], event);
		}
		finally {
			synchronized (this) {
				firing--;
			}
		}
	}

	/** Applies the additions and removals made during delivery. */
	public synchronized void flush() {
		if (firing > 0)
			return;
		for (int i = 0; i < pending.size(); i++) {
			Object[] change = (Object[]) pending.get(i);
			EventListener l = (EventListener) change[1];
			if (change[0] == Boolean.TRUE) {
				if (!listeners.contains(l))
					listeners.add(l);
			}
			else
				listeners.remove(l);
		}
		pending.clear();
	}
}
