/*
 * Implements three listener interfaces with no behaviour. Every notification is empty, and every
 * query returns a fixed answer: editMode unchanged, false for text matching and for the edit and
 * move checks, the passed flag for value and formula matching, and null for format and fill.
 * Because the class is public and not final, a subclass can override just the callbacks it needs.
 */
package com.selnotia.biff;

import com.selnotia.Sheet;
import com.selnotia.graphics.Palette;
import com.selnotia.draw.TextBase;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

public class NoOpListener implements SheetListener, FormatMatcher, EditObserver {

	/**
	 * Returning editMode unchanged leaves the caller's choice as it was.
	 */
	public short onEdit(Sheet sheet, int i, int j, short editMode, TextBuffer userEdit, TextBuffer modifiedEdit) {
		return editMode;
	}

	public boolean matchesText(String expr, int rw) {

		return false;
	}

	public boolean matchesValue(TextBuffer expr, boolean nw) {

		return nw;
	}

	public boolean matchesFormula(TextBuffer expr, boolean nw) {

		return nw;
	}

	public void onStart() {
	}

	public void onReset() {
	}

	public void onEnd() {
	}

	public void onMessage(String message) {
	}

	public void onLayout(int width, int height, int hAlign, int vAlign, int hCase, int hLeading, int vLeading,
			int vTrailing) {
	}

	public boolean canEdit(Sheet sheet, int i, int j, int w, int h, boolean desired) throws XlsException {
		return false;
	}

	public boolean canMove(Sheet sheet, int delta, int i, int j, int rows, boolean desired) throws XlsException {
		return false;
	}

	public void clearSelection() {

	}

	public Palette getCellFormat() {
		return null;
	}
	
	public TextBase getFillPattern(){
		return null;
	}

	/**
	 * Forwards to onLayout with fixed alignment and leading arguments; since onLayout is empty
	 * here, this only has an effect when a subclass overrides onLayout.
	 */
	public void onResize(int w, int h) {
		onLayout(w, h, 32768, 1073741824, 32768, -2, -2, -2);
	}

	public void onOpen() {
	}

	public void onClose() {
	}

	public void onRefresh() {
	}

	public void setModified(boolean flag) {

	}
}
