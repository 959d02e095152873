package com.selnotia.biff;

import com.selnotia.picture.Renderer;
import com.selnotia.util.AbstractArray;

/**
 * A drawn object over a block of cells of a sheet: the sheet it was made on, the four cell
 * indices it spans (left, top, right, bottom, as its maker gives them), its object type and the
 * edits it allows, one bit each (1 move, 2 size, 4 select, 8 edit its contents, 16 delete, 32
 * format).
 */
public abstract class DrawingBase extends AbstractArray {
	/** The object type of a plain drawn shape. */
	public static final short SHAPE_TYPE = 30;

	public static final int MOVE = 1, SIZE = 2, SELECT = 4, EDIT = 8, DELETE = 16, FORMAT = 32;

	private final SheetData sourceSheet;
	private final int left, top, right, bottom;
	private final short type;
	private final int allowed;

	protected DrawingBase(SheetData owner, int left, int top, int right, int bottom, short type, int allowed) {
		this.sourceSheet = owner;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.type = type;
		this.allowed = allowed;
	}

	/** The sheet the object was made on. */
	public SheetData getSourceSheet() {
		return sourceSheet;
	}

	public int getLeft() {
		return left;
	}

	public int getTop() {
		return top;
	}

	public int getRight() {
		return right;
	}

	public int getBottom() {
		return bottom;
	}

	public short getType() {
		return type;
	}

	/** Whether the object may be selected in the given mode (the edits the mode makes). */
	public boolean isSelectable(short mode) {
		return (allowed & SELECT) != 0;
	}

	public boolean isMovable(short mode) {
		return (allowed & MOVE) != 0;
	}

	/** Throws when the object takes no edit of its contents. */
	public void rejectEditing(Renderer.Context g) throws EditRejectedException {
		if ((allowed & EDIT) == 0)
			throw new EditRejectedException(EditRejectedException.REJECTED_EDIT);
	}
}
