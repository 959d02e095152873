package com.selnotia.common;

/**
 * What a file is being loaded for: the context (where the file came from) that the parts read from
 * it are resolved against.
 */
public interface LoadContext {
	Object getContext();
}
