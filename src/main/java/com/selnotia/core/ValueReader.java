package com.selnotia.core;

/** What takes the value of one cell as a sheet reads it out: empty, a number, a logical, an error or a text. */
public interface ValueReader {

	void setEmpty();

	void setNumber(double value);

	void setBoolean(boolean value);

	void setError(short code);

	void setText(com.selnotia.util.TextBuffer text);

	/** No cell there. */
	default void setNone() {
		setEmpty();
	}

	/** The value of a cell of the sheet, whatever its kind. */
	default void setCell(com.selnotia.sheet.Cell cell) {
		if (cell == null || cell.isEmpty())
			setEmpty();
		else if (cell.isText())
			setText(cell.text instanceof com.selnotia.util.TextBuffer ? cell.text : new com.selnotia.util.TextBuffer(String.valueOf(cell.text)));
		else if (cell.isBoolean())
			setBoolean(cell.isTrue());
		else if (cell.isError())
			setError(cell.getErrorCode());
		else
			setNumber(cell.getNumber());
	}

	/** The value of a cell that holds a plain value. */
	default void setValue(com.selnotia.sheet.Cell cell) {
		setCell(cell);
	}
}
