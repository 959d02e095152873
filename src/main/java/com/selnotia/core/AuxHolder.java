package com.selnotia.core;

import com.selnotia.util.CopyInfo;

/**
 * Holds the items an owner makes on demand: a primary one, in use while the holder is not empty,
 * and a fallback one.
 */
public abstract class AuxHolder {

	private AuxItem primary;
	private AuxItem fallback;

	protected abstract AuxItem create();

	public synchronized AuxItem getPrimary() {
		if (primary == null)
			primary = create();
		return primary;
	}

	public synchronized AuxItem getFallback() {
		if (fallback == null)
			fallback = create();
		return fallback;
	}

	public synchronized boolean isEmpty() {
		return primary == null;
	}

	public synchronized void reset() {
		primary = null;
	}

	/** A copy's items belong to the copy: they are made again when first asked for. */
	public synchronized void copy(AuxHolder source, CopyInfo copyInfo) {
		primary = null;
		fallback = null;
	}
}
