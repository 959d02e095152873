package com.selnotia.sheet;

/**
 * The view a range of text is written from into cells (the group editor's copyRegion): it takes
 * the messages of the entries the sheets reject.
 */
public interface CopySource extends ValueSink {
}
