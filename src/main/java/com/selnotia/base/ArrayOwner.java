package com.selnotia.base;

/**
 * The array whose members are being copied, as the copier of its members sees it.
 */
public interface ArrayOwner {

	/** The array itself. */
	com.selnotia.util.ResizableArray getArray();
}
