package com.selnotia.sheet;

/** The editing state a book shares between its views: the clipboard of cells. */
public class EditState {
	public final Clipboard.Content clipboard = new Clipboard.Content();

	public EditState() {
	}

	/** The state of book: the range on its clipboard is marked in the book's session while it is there. */
	public EditState(Workbook book) {
		clipboard.owner = book;
	}
}
