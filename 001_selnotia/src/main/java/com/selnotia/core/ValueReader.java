package com.selnotia.core;

/** What takes the value of one cell as a sheet reads it out: empty, a number, a logical, an error or a text. */
public interface ValueReader {

	void setEmpty();

	void setNumber(double value);

	void setBoolean(boolean value);

	void setError(short code);

	void setText(com.selnotia.util.TextBuffer text);
}
