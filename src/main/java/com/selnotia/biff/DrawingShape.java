/*
 * Defines a drawing shape anchored to a sheet cell range that copies itself to a copy's target
 * sheet, narrows selecting and moving by mode bits, and refuses every edit.
 */
package com.selnotia.biff;

import com.selnotia.picture.Renderer;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Copyable2;

public class DrawingShape extends DrawingBase {
	
	public DrawingShape(SheetData owner, int firstRow, int firstCol, int lastRow, int lastCol) {
		super(owner, firstRow, firstCol, lastRow, lastCol, SHAPE_TYPE, 60);
	}

	@Override
	public Copyable2 newInstance(CopyInfo info) {
		CopyContext ctx = (CopyContext) info;
		// An invalid copy context keeps the copy on the source sheet, at the same anchor.
		SheetData sheetCopy = (ctx.isValid() ? ctx.getTargetSheet() : getSourceSheet());
		return new DrawingShape(sheetCopy, getLeft(), getTop(), getRight(), getBottom());
	}

	@Override
	public boolean isSelectable(short mode) {

		// Needs the base check plus the 4 bit, so mode 5 passes and mode 1 fails.
		return super.isSelectable(mode) && (mode & 4) != 0;
	}

	@Override
	public boolean isMovable(short mode) {

		return super.isMovable(mode) && (mode & 1) != 0;
	}

	@Override
	public void rejectEditing(Renderer.Context g) throws EditRejectedException {

		throw new EditRejectedException(EditRejectedException.REJECTED_EDIT);
	}

}
