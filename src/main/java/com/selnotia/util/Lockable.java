package com.selnotia.util;

/**
 * An object edited under the lock of its owner: each change takes the lock and gives it back.
 */
public interface Lockable {

	void lockOwner();

	void unlockOwner();
}
