package com.selnotia.core;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The observers of something, told of its changes in the order they were added; an observer may
 * leave while it is being told.
 */
public class ObserverList extends CopyOnWriteArrayList<Observer> {

	private static final long serialVersionUID = 1L;

	/** Tells every observer of the event. */
	public void fire(Observer.Event event, Object data) {
		for (Observer o : this)
			o.onEvent(event, data);
	}
}
