package com.selnotia.sheet;

/** What reading a file gave: the code of the format it was read in. */
public interface ReadResult {

	short getStatus();
}
