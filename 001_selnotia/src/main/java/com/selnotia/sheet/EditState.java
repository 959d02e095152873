package com.selnotia.sheet;

/** The editing state a book shares between its views: the clipboard of cells. */
public class EditState {
	public final Clipboard.Content clipboard = new Clipboard.Content();
}
