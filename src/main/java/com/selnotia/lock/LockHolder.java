package com.selnotia.lock;

import com.selnotia.sheet.ObjectHandle;

import java.util.ArrayList;

/**
 * Keeps the undo handles of the changes made through a range of the engine (SheetCalc) while a
 * group of changes is open, and commits each handle as an undo step of its view: at once outside a
 * group, at the group's end inside one. A holder that is not enabled keeps none.
 */
public class LockHolder {

	private boolean enabled = true;
	private int groupDepth;
	private final ArrayList<ObjectHandle> pending = new ArrayList<ObjectHandle>();

	public boolean isEnabled() {
		return enabled;
	}

	/** Disabling commits what is pending first. */
	public void setEnabled(boolean enabled) {
		if (!enabled)
			flush();
		this.enabled = enabled;
	}

	/** The handle of a change that is done: committed now, or when the open group ends. */
	public void add(ObjectHandle handle) {
		if (handle == null)
			return;
		if (!enabled) {
			handle.dispose();
		} else if (groupDepth > 0) {
			pending.add(handle);
		} else {
			handle.release();
		}
	}

	/** The changes until the matching endGroup are kept as one group. */
	public void beginGroup() {
		groupDepth++;
	}

	public void endGroup() {
		if (groupDepth > 0 && --groupDepth == 0)
			flush();
	}

	/** Commits the handles held, in the order they came. */
	public void flush() {
		ArrayList<ObjectHandle> handles = new ArrayList<ObjectHandle>(pending);
		pending.clear();
		for (ObjectHandle h : handles)
			h.release();
	}

	/** Gives up the handles held (their changes are not kept for undo). */
	public void discard() {
		for (ObjectHandle h : pending)
			h.dispose();
		pending.clear();
	}

	public int getPendingCount() {
		return pending.size();
	}
}
