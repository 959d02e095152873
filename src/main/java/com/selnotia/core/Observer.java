package com.selnotia.core;

/**
 * Told of the changes of what it observes (a book): each change comes as an event with the data
 * that goes with it.
 */
public interface Observer {

	/** A change of the observed, of a kind. */
	class Event {
		private final int kind;

		public Event(int kind) {
			this.kind = kind;
		}

		/** The kind of change, as the observed numbers its changes. */
		public int getKind() {
			return kind;
		}
	}

	void onEvent(Event event, Object data);
}
