package com.selnotia.sheet;

/**
 * A mouse tool of the cell editor that works on the sheet view: resizing rows and columns,
 * editing headers. Its press, drag, release and double click may be written in either of the two
 * vocabularies the tools use (onPress or onMouseDown, onMove or onMouseDrag, onRelease or
 * onMouseUp, onDoubleClick or handleDrag); each maps onto the other.
 */
abstract class BookHolder extends com.selnotia.ui.Handler implements com.selnotia.ui.BookContext {
	/** The cell editor the tool belongs to, under the two names the tools use. */
	final CellEditor editor, owner;
	/** The part of the selection a press hit, which the drag moves; null when none. */
	com.selnotia.view.ObjectHandler.Edge hit;
	/** The handler of the drag of what was hit. */
	com.selnotia.view.ObjectHandler dragged;
	/** The drag keeps to the row (fixedY) or column (fixedX) it started in. */
	boolean fixedX, fixedY;
	/** A press may drag the selection to another place. */
	boolean dragEnabled = true;
	/** The cursor shown over what the tool is over now. */
	short handle;

	BookHolder(CellEditor editor, short cursor, boolean tracking) {
		super(editor, cursor, tracking);
		this.editor = this.owner = editor;
		this.handle = cursor;
	}

	int x() {
		return getX();
	}

	int y() {
		return getY();
	}

	boolean isDragEnabled() {
		return dragEnabled;
	}

	void setHandle(short handle) {
		this.handle = handle;
	}

	@Override
	public short getCursorType() {
		return handle;
	}

	/** The handler of a drag of the part of the selection hit; none for a tool that drags nothing. */
	protected com.selnotia.view.ObjectHandler createHandler(com.selnotia.view.ObjectHandler.Edge edge) {
		return null;
	}

	/** A tool takes a press over the cells or headers of a pane, unless it tests more closely. */
	@Override
	public boolean hitTest() {
		return getContainer().getCellIndexAt(getX(), getY()) >= 0;
	}

	/** The modifier keys as they are now, for the tools that test them while the mouse moves. */
	public boolean isShiftDown() {
		return editor.isShiftDown();
	}

	public boolean isControlDown() {
		return editor.isControlDown();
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

	/** The press the tool took: a drag of what it hit starts. */
	public boolean onMouseDown() {
		dragged = hit != null ? createHandler(hit) : null;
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
