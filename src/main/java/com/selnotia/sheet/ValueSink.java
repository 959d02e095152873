package com.selnotia.sheet;

/**
 * Takes the texts an operation gives back: the message of a rejected entry, the pieces of a
 * range written as text.
 */
public interface ValueSink {

	void accept(String text);
}
