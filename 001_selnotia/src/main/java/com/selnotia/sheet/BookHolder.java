package com.selnotia.sheet;

/**
 * A mouse tool of the cell editor that works on the sheet view: resizing rows and columns,
 * editing headers. Its press, drag, release and double click may be written in either of the two
 * vocabularies the tools use (onPress or onMouseDown, onMove or onMouseDrag, onRelease or
 * onMouseUp, onDoubleClick or handleDrag); each maps onto the other.
 */
abstract class BookHolder extends com.selnotia.ui.Handler implements com.selnotia.ui.BookContext {
	/** The cell editor the tool belongs to. */
	final CellEditor editor;

	BookHolder(CellEditor editor, short cursor, boolean tracking) {
		super(editor, cursor, tracking);
		this.editor = editor;
	}

	/** The sheet view the tool works on. */
	@Override
	public DrawingContainer getContainer() {
		return editor.owner;
	}

	public DrawingContainer getOwner() {
		return editor.owner;
	}

	public int getMouseX() {
		return getX();
	}

	public int getMouseY() {
		return getY();
	}

	public boolean isCancelled() {
		return isCanceled();
	}

	@Override
	public boolean onPress() {
		return onMouseDown();
	}

	/** The press the tool took; it keeps the press unless it says otherwise. */
	public boolean onMouseDown() {
		return true;
	}

	@Override
	public boolean onMove() {
		return onMouseDrag();
	}

	public boolean onMouseDrag() {
		return super.onMove();
	}

	@Override
	public boolean onRelease() {
		return onMouseUp();
	}

	public boolean onMouseUp() {
		return super.onRelease();
	}

	/** A double click on what the tool is over; true when the tool acted on it. */
	public boolean onDoubleClick() {
		return handleDrag();
	}

	/** The action of a double click, as the tools that name it so write it. */
	public boolean handleDrag() {
		return false;
	}

	@Override
	public boolean consumesDoubleClick() {
		return true;
	}
}
