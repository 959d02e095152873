package com.selnotia.util;

/**
 * The state an object keeps for its owner between refreshes: the owner, and how many refreshes
 * the owner has been given.
 */
public class OwnerState {
	private final Object owner;
	private int revision;

	public OwnerState(Object owner) {
		this.owner = owner;
	}

	public Object getOwner() {
		return owner;
	}

	public int getRevision() {
		return revision;
	}

	/**
	 * Counts one more refresh of the owner.
	 */
	public void advance() {
		revision++;
	}

	/**
	 * Takes the refresh count of another state.
	 */
	public void copy(OwnerState source, CopyInfo copyInfo) {
		revision = source.revision;
	}
}
