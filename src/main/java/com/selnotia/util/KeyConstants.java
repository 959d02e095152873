package com.selnotia.util;

/**
 * The base of classes that declare the error descriptors (resource keys) of a part of the
 * program as constants.
 */
public abstract class KeyConstants {
	protected KeyConstants() {
	}
}
