/*
 * Declares what a sheet needs from its host beyond ViewHost: drop-button shapes, editor objects
 * for drop-down lists, sheet views over a drawing container, and the drawing book.
 */
package com.selnotia.sheet;

import com.selnotia.drawing.DrawingBook;
import com.selnotia.shape.ViewHost;
import com.selnotia.view.ViewOptions;

public interface SheetObjectFactory extends ViewHost {
	DropButtonShape createShape(ComboEditor.DropButton button);
	EditorObject createCellObject( DropDownList drop);
	SheetView createSheetView(DrawingContainer drawingBook, ViewOptions options,int type,boolean add);
	DrawingBook getDrawingBook();
}
