package com.selnotia.core;

/**
 * A value of the model that compares itself with another of its kind: 0 when the two are the
 * same.
 */
public interface ValueObject {

	int compare(ValueObject other, com.selnotia.biff.CopyContext context);
}
