package com.selnotia.pivot;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Whether the views of a source (the component that shows them) mark the panes of the pivot table
 * under the cursor with their hints; one tracker for each source, on until turned off.
 */
public class ChangeTracker {

	private static final Map<Object, ChangeTracker> trackers = new WeakHashMap<Object, ChangeTracker>();
	private static final ChangeTracker NO_SOURCE = new ChangeTracker();

	private boolean enabled = true;

	/** The tracker of the source; views shown nowhere (a null source) share one. */
	public static synchronized ChangeTracker of(Object source) {
		if (source == null)
			return NO_SOURCE;
		ChangeTracker tracker = trackers.get(source);
		if (tracker == null)
			trackers.put(source, tracker = new ChangeTracker());
		return tracker;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
