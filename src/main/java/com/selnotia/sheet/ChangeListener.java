package com.selnotia.sheet;

/** Told when cells moved from one place to another (within a book or between books). */
public interface ChangeListener {

	void rangeMoved(Workbook srcBook, int srcType, int srcSheetIndex, int srcSheetType, int srcVersion, int srcRow,
			int srcCol, Workbook dstBook, int dstType, int dstSheetIndex, int dstSheetType, int dstVersion, int dstRow,
			int dstCol, int changed);

	/** The drop button of a control was pressed at x, y; listeners of buttons act on it. */
	default void buttonPressed(int x, int y) {
	}

	/** The drop button of a control was released. */
	default void buttonReleased() {
	}
}
